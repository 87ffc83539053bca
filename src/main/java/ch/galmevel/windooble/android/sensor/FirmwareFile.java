/*
 * Loads a firmware image from a text file of hex lines: a header with checksum type, silicon ID
 * and silicon revision, then program rows, plus a validity flag. Parsing runs only through the
 * inner FirmwareAnalyzeTask, an AsyncTask bound to one FirmwareFile. Its background step clears
 * the outer fields, reads the file line by line, and writes results straight into the outer
 * object. Read the getters only after the task finishes; until then they hold cleared or partial
 * values.
 */
package ch.galmevel.windooble.android.sensor;

import android.os.AsyncTask;
import android.util.Log;

import app.util2.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FirmwareFile {
  private static final String LOG_TAG = FirmwareFile.class.getSimpleName();

  /**
   * One parsed program row: array ID, row number and data length decoded from hex, the data bytes,
   * and a one-byte checksum. It is added to the list only after every field parses.
   */
  public static class ProgramRow {
    public int arrayId;
    public int rowNumber;
    public int dataLength;
    public byte[] data;
    public int checksum;

    public byte[] getData() {
      return data;
    }

    public int getDataLength() {
      return dataLength;
    }

    public int getArrayId() {
      return arrayId;
    }

    public int getRowNumber() {
      return rowNumber;
    }

    public void setChecksum(int checksum) {
      this.checksum = checksum;
    }

    public void setData(byte[] data) {
      this.data = data;
    }

    public void setDataLength(int dataLength) {
      this.dataLength = dataLength;
    }

    public void setArrayId(int arrayId) {
      this.arrayId = arrayId;
    }

    public void setRowNumber(int rowNumber) {
      this.rowNumber = rowNumber;
    }
  }

  /**
   * Created once in the constructor and cleared, never replaced, at each analysis, so a reference
   * from getProgramRows sees later results.
   */
  private List programRows;
  private File file;
  /**
   * Reset to false when each analysis starts, and stays false if the file cannot be opened or
   * read, because the assignment after the loop is then skipped.
   */
  private boolean valid;
  private int checksumType;
  private String siliconId;
  private String siliconRev;

  public int getChecksumType() {
    return checksumType;
  }

  public List getProgramRows() {
    return programRows;
  }

  public String getSiliconId() {
    return siliconId;
  }

  public String getSiliconRev() {
    return siliconRev;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * Inner, non-static class, so each task belongs to one FirmwareFile and a subclass needs an
   * enclosing instance. The task result is always null; callers read the outcome from the outer
   * object.
   */
  public abstract class FirmwareAnalyzeTask extends AsyncTask {
    /**
     * Reading stops at the first bad line, because the loop checks valid before reading again. An
     * empty file leaves lineNumber at 0 and stays invalid. A header with no program rows is valid
     * with an empty list.
     */
    private void analyzeFile() {
      Log.d(LOG_TAG, "Analyzing firmware file");

      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(file));
        boolean valid = true;
        int lineNumber = 0;

        // The first line is the header, every following line a program row
        for (String line; valid && (line = reader.readLine()) != null; ) {
          if (lineNumber == 0)
            valid = parseHeader(line);
          else
            valid = parseProgramRow(line, lineNumber);

          lineNumber++;
        }

        Log.d(LOG_TAG, "Successfully analyzed header and " + programRows.size() + " program rows");
        FirmwareFile.this.valid = valid && lineNumber > 0;
      }
      catch (FileNotFoundException ignored) { }
      catch (IOException ignored) { }
      finally {
        if (reader != null)
          try { reader.close(); } catch (IOException ignored) {}
      }
    }

    /**
     * An empty string fails because the pattern needs at least one digit. Odd lengths are rejected
     * so reverseHexPairs always gets whole pairs.
     */
    private boolean isHexString(String text) {
      return (text.length() % 2 == 0) && text.matches("^[A-Fa-f0-9]+$");
    }

    /**
     * Fields are read from the byte-reversed line. For AABBCCDDEEFF the reversed text is
     * FFEEDDCCBBAA, which gives checksum type FF (255), revision EE and silicon ID DDCCBBAA. Lines
     * under 12 characters fail, and extra leading bytes of a longer line are ignored.
     */
    private boolean parseHeader(String line) {
      if (!isHexString(line)) {
        Log.w(LOG_TAG, "Firmware header is not an hexadecimal string: " + line);
        return false;
      }

      String header = reverseHexPairs(line);
      if (header.length() < 12)
        return false;

      siliconId = header.substring(4, 12);
      siliconRev = header.substring(2, 4);

      try {
        String checksumType = header.substring(0, 2);
        try {
          FirmwareFile.this.checksumType = Integer.parseInt(checksumType, 16);
          Log.d(LOG_TAG, "Firmware header is valid (silicon ID = " + siliconId + ", silicon rev = " + siliconRev + ", checksum type = " + FirmwareFile.this.checksumType + ")");
          return true;
        }
        catch (NumberFormatException ignored) {
          Log.w(LOG_TAG, "Firmware header contains an invalid checksum type: " + checksumType);
          return false;
        }
      }
      catch (NumberFormatException ignored) {
        return false;
      }
    }

    /**
     * After the skipped first character a row must be exactly 12 + 2 × data length characters. For
     * length 4: 2 + 4 + 4 + 8 data + 2 checksum = 20. These fields are not byte-reversed, and a
     * null from ByteUtils.hexToInt rejects the row.
     */
    private boolean parseProgramRow(String line, int lineNumber) {
      ProgramRow row = new ProgramRow();

      // The first character is skipped without validating its value. After it come 2 hex characters
      // of array ID, 4 of row number, 4 of data length, then the data, then 2 of checksum.
      if (line.isEmpty()) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " is empty");
        return false;
      }
      String lineWithoutHeader = line.substring(1);
      int length = lineWithoutHeader.length();

      if (!isHexString(lineWithoutHeader)) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " is not an hexadecimal string: " + lineWithoutHeader);
        return false;
      }
      if (length < 12) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " is too short: " + length);
        return false;
      }

      String rawArrayId = lineWithoutHeader.substring(0, 2);
      Integer arrayId = ByteUtils.hexToInt(rawArrayId);
      if (arrayId == null) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " contains an invalid memory array ID: " + rawArrayId);
        return false;
      }
      row.setArrayId(arrayId);

      String rawRowNumber = lineWithoutHeader.substring(2, 6);
      Integer rowNumber = ByteUtils.hexToInt(rawRowNumber);
      if (rowNumber == null) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " contains an invalid row number: " + rawRowNumber);
        return false;
      }
      row.setRowNumber(rowNumber);

      String rawDataLength = lineWithoutHeader.substring(6, 10);
      Integer dataLength = ByteUtils.hexToInt(rawDataLength);
      if (dataLength == null) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " contains an invalid data length: " + rawDataLength);
        return false;
      }
      row.setDataLength(dataLength);
      if (length != row.getDataLength() * 2 + 12) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " has an invalid length: " + length + " (expected 12 + the data length of " + row.getDataLength() + ")");
        return false;
      }

      String rawData = lineWithoutHeader.substring(10, length - 2);
      byte[] data = new byte[row.getDataLength()];
      for (int i = 0; i < row.getDataLength(); i++)
        data[i] = ByteUtils.hexToByte(rawData.substring(i * 2, i * 2 + 2));
      row.setData(data);

      String rawChecksum = lineWithoutHeader.substring(length - 2, length);
      Integer checksum = ByteUtils.hexToInt(rawChecksum);
      if (checksum == null) {
        Log.w(LOG_TAG, "Program row at line " + (lineNumber + 1) + " contains an invalid checksum: " + rawChecksum);
        return false;
      }
      row.setChecksum(checksum);

      programRows.add(row);

      return true;
    }

    /**
     * Swaps pair order but keeps each pair intact, so 1A2B3C becomes 3C2B1A.
     */
    private String reverseHexPairs(String text) {
      StringBuilder builder = new StringBuilder();

      for (int i = text.length(); i > 0; i -= 2)
        builder.append(text.substring(i - 2, i));

      return builder.toString();
    }

    /**
     * Clearing first keeps a repeated analysis from appending to an earlier run's rows. The string
     * parameters are not used.
     */
    protected String resetAndAnalyze(String... params) {
      FirmwareFile.this.valid = false;
      FirmwareFile.this.siliconId = null;
      FirmwareFile.this.siliconRev = null;
      FirmwareFile.this.checksumType = 0;
      FirmwareFile.this.programRows.clear();

      analyzeFile();
      return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return resetAndAnalyze((String[])params);
    }
  }

  public FirmwareFile(File file) {
    this.file = file;
    programRows = new ArrayList();
  }
}

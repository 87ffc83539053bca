package ch.galmevel.windooble.android.sensor;

import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.utils.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The first line of the file is a hex header; every later line is one program row. An Analysis
 * task fills this instance's fields.
 */
public class SensorFirmwareFile {
    private final static String TAG = SensorFirmwareFile.class.getSimpleName();

    private File file;
    private boolean valid;
    private String siliconId;
    private String siliconRev;
    private int checksumType;
    private List<ProgramRow> programRows;

    public SensorFirmwareFile(File file) {
        this.file = file;
        programRows = new ArrayList<ProgramRow>();
    }

    /**
     * Gets whether or not the firmware file is valid
     * @return boolean
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Gets the checksum type indicated in the file header
     * @return int
     */
    public int getChecksumType() {
        return checksumType;
    }

    /**
     * Gets the silicon ID (as a hex-string) indicated in the file header
     * @return String of the silicon ID (hex string)
     */
    public String getSiliconId() {
        return siliconId;
    }

    /**
     * Gets the silicon revision (as a hex-string) indicated in the file header
     * @return String of the silicon revision (hex string)
     */
    public String getSiliconRev() {
        return siliconRev;
    }

    /**
     * Gets the list of ProgramRows contained in the file
     * @return List of ProgramRow's
     */
    public List<ProgramRow> getProgramRows() {
        return programRows;
    }

    /**
     * Analyzes the file to determine whether or not it is valid
     */
    public class Analysis extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            // Results are reset first, so a run that stops early or hits an I/O error never keeps
            // values from an earlier analysis.
            valid = false;
            siliconId = null;
            siliconRev = null;
            checksumType = 0;
            programRows.clear();

            analyze();

            return null;
        }

        /**
         * Analyzes the format of the file
         */
        private void analyze() {
            Log.d(TAG, "Analyzing firmware file");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                int lineIndex = 0;
                boolean analysisContinues = true;
                // Parsing stops at the first line that fails, and valid is only set when every
                // line read was accepted.
                while(analysisContinues && (line = reader.readLine()) != null) {
                    if(lineIndex == 0) {
                        analysisContinues = parseHeader(line);
                    } else {
                        analysisContinues = parseProgramRow(line, lineIndex);
                    }
                    lineIndex++;
                }
                Log.d(TAG, "Successfully analyzed header and " + programRows.size() + " program rows");
                // On FileNotFoundException or IOException this line is skipped, so valid stays
                // false.
                valid = analysisContinues && lineIndex > 0;
            } catch (FileNotFoundException e) {
                // nothing to do
            } catch (IOException e) {
                // nothing to do
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }

        /**
         * Parses the file's header
         * @param line
         * @return Success
         */
        private boolean parseHeader(String line) {
            if(!isHex(line)) {
                Log.w(TAG, "Firmware header is not an hexadecimal string: " + line);
                return false;
            }

            // The header's byte order is reversed before slicing. For example, "0A1B2C3D4E5F"
            // becomes "5F4E3D2C1B0A": checksum type "5F" (95), revision "4E" and silicon ID
            // "3D2C1B0A".
            String header = reverseHex(line);
            // At least 6 bytes are required. With a longer header, only its last 6 bytes land in
            // the first 12 reversed characters.
            if(header.length() < 12) {
                return false;
            }

            siliconId = header.substring(4, 12);
            siliconRev = header.substring(2, 4);
            String textChecksum = null;
            try {
                textChecksum = header.substring(0, 2);
                checksumType = Integer.parseInt(textChecksum, 16);
            } catch(NumberFormatException e) {
                Log.w(TAG, "Firmware header contains an invalid checksum type: " + textChecksum);
                return false;
            }

            Log.d(TAG, "Firmware header is valid (silicon ID = " + siliconId + ", silicon rev = " + siliconRev + ", checksum type = " + checksumType + ")");

            return true;
        }

        /**
         * Parses a program row
         * @param line
         * @param lineIndex
         * @return boolean indicating whether or not parsing may continue (false means there was an unrecoverable error)
         */
        private boolean parseProgramRow(String line, int lineIndex) {
            ProgramRow row = new ProgramRow();
            // The first character of each row is dropped before the hex check.
            String hex = line.length() > 0 ? line.substring(1) : line;
            int hexLength = hex.length();
            if(!isHex(hex)) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " is not an hexadecimal string: " + hex);
                return false;
            }
            if(hexLength < 12) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " is too short: " + hexLength);
                return false;
            }

            // Parse memory array ID
            String textMemoryArrayId = hex.substring(0, 2);
            Integer memoryArrayId = ByteUtils.hexToInt(textMemoryArrayId);
            if(memoryArrayId == null) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " contains an invalid memory array ID: " + textMemoryArrayId);
                return false;
            }
            row.setMemoryArrayId(memoryArrayId);

            // Parse row number
            String textRowNumber = hex.substring(2, 6);
            Integer rowNumber = ByteUtils.hexToInt(textRowNumber);
            if(rowNumber == null) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " contains an invalid row number: " + textRowNumber);
                return false;
            }
            row.setRowNumber(rowNumber);

            // Parse data length
            String textDataLength = hex.substring(6, 10);
            Integer dataLength = ByteUtils.hexToInt(textDataLength);
            if(dataLength == null) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " contains an invalid data length: " + textDataLength);
                return false;
            }
            row.setDataLength(dataLength);

            // Make sure the length is right
            if(hexLength != 12 + dataLength*2) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " has an invalid length: " + hexLength + " (expected 12 + the data length of " + dataLength + ")");
                return false;
            }

            // Parse data
            String textData = hex.substring(10, hexLength-2);
            byte[] data = new byte[dataLength];
            for(int i=0; i<dataLength; i++) {
                data[i] = ByteUtils.hexToByte(textData.substring(i*2, i*2 + 2));
            }
            row.setData(data);

            // Parse checksum
            String textChecksum = hex.substring(hexLength-2, hexLength);
            Integer checksum = ByteUtils.hexToInt(textChecksum);
            if(checksum == null) {
                Log.w(TAG, "Program row at line " + (lineIndex+1) + " contains an invalid checksum: " + textChecksum);
                return false;
            }
            row.setChecksum(checksum);

            // The checksum is stored but not compared against the data here.
            programRows.add(row);

            return true;
        }

        /**
         * Verifies if the provided hex-encoded value contains valid hex-digits and has a proper length
         * @param line
         * @return boolean
         */
        private boolean isHex(String line) {
            // Every field is whole bytes, so an odd digit count is rejected. The empty string
            // fails the "+" pattern.
            return line.length() % 2 == 0 && line.matches("^[A-Fa-f0-9]+$");
        }

        private String reverseHex(String hex) {
            StringBuilder b = new StringBuilder();
            // This assumes an even length, which callers ensure by running isHex first.
            for(int i=hex.length(); i>0; i-=2) {
                b.append(hex.substring(i - 2, i));
            }

            return b.toString();
        }
    }

    /**
     * Represents a row contained in a sensor firmware file
     */
    public static class ProgramRow {
        public int memoryArrayId;
        public int rowNumber;
        public int dataLength;
        public byte[] data;
        public int checksum;

        /**
         * Gets the memory array ID used by this program row
         * @return int
         */
        public int getMemoryArrayId() {
            return memoryArrayId;
        }

        /**
         * Sets the memory array ID used by this program row
         * @param memoryArrayId
         */
        public void setMemoryArrayId(int memoryArrayId) {
            this.memoryArrayId = memoryArrayId;
        }

        /**
         * Gets the row number used by this program row
         * @return
         */
        public int getRowNumber() {
            return rowNumber;
        }

        /**
         * Sets the row number used by this program row
         * @param rowNumber
         */
        public void setRowNumber(int rowNumber) {
            this.rowNumber = rowNumber;
        }

        /**
         * Gets the data length used by this program row
         * @return
         */
        public int getDataLength() {
            return dataLength;
        }

        /**
         * Sets the data length used by this program row
         * @param dataLength
         */
        public void setDataLength(int dataLength) {
            this.dataLength = dataLength;
        }

        /**
         * Gets the raw data for this program row
         * @return byte[]
         */
        public byte[] getData() {
            return data;
        }

        /**
         * Sets the raw data for this program row
         * @param data
         */
        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * Gets the checksum indicated by this program row
         * @return
         */
        public int getChecksum() {
            return checksum;
        }

        /**
         * Sets the checksum used by this program row
         * @param checksum
         */
        public void setChecksum(int checksum) {
            this.checksum = checksum;
        }
    }
}

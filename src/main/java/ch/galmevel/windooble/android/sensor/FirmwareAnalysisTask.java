package ch.galmevel.windooble.android.sensor;

class FirmwareAnalysisTask extends FirmwareFile.FirmwareAnalyzeTask {
  final SensorUpgradeProcess sensor;

  protected void handleCancelled(String s) {
    super.onCancelled(s);
    sensor.firmwareFileAnalysis = null;
  }

  /**
   * This runs on the main thread. Nothing continues once the sensor has stopped, and the header's
   * checksum type is passed to the command builder before programming begins.
   */
  protected void handleResult(String s) {
    sensor.firmwareFileAnalysis = null;
    if (sensor.inProgress)
      if (sensor.firmwareFile.isValid()) {
        sensor.commandBuilder.setChecksumType(sensor.firmwareFile.getChecksumType());
        sensor.activateBootloaderMode();
      }
      else
        sensor.fail(SensorUpgradeProcess.ERROR_FIRMWARE_FILE_INVALID);
  }

  FirmwareAnalysisTask(SensorUpgradeProcess sensor, FirmwareFile firmwareFile) {
    firmwareFile.super();
    this.sensor = sensor;
  }

  @Override
  protected void onCancelled(Object obj) {
    handleCancelled((String)obj);
  }

  @Override
  protected void onPostExecute(Object obj) {
    handleResult((String)obj);
  }
}

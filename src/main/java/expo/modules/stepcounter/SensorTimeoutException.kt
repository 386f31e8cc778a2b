/*
 * Defines a coded error, ERR_SENSOR_TIMEOUT, with a fixed message and no cause.
 */
package expo.modules.stepcounter

import expo.modules.kotlin.exception.CodedException

class SensorTimeoutException :
  CodedException("ERR_SENSOR_TIMEOUT", "The step counter did not report a value in time", null)

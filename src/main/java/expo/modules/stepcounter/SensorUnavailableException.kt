/*
 * Defines a coded error, ERR_SENSOR_UNAVAILABLE, with a fixed message and no cause.
 */
package expo.modules.stepcounter

import expo.modules.kotlin.exception.CodedException

class SensorUnavailableException :
  CodedException("ERR_SENSOR_UNAVAILABLE", "This device has no hardware step counter", null)

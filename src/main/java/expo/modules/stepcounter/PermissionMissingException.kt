/*
 * Defines a coded error, ERR_PERMISSION, with a fixed message and no cause.
 */
package expo.modules.stepcounter

import expo.modules.kotlin.exception.CodedException

class PermissionMissingException :
  CodedException("ERR_PERMISSION", "Physical activity permission has not been granted", null)

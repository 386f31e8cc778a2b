package expo.modules.splashscreen

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

// Options for the splash screen's fade-out transition.
@OptimizedRecord
class SplashScreenOptions : Record {
  // Fade duration in milliseconds.
  @Field
  var duration: Long = 400
    /**
     * The setter is private, so only record conversion can assign it; Kotlin code can read it but
     * not change it.
     */
    private set

  // Whether to fade out (true) or switch instantly (false).
  @Field
  var fade: Boolean = true
}

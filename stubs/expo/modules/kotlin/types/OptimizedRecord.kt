// Stand-in for Expo's OptimizedRecord annotation, a hint for its compiler plugin; nothing reads it here.
package expo.modules.kotlin.types

@Target(AnnotationTarget.CLASS)
annotation class OptimizedRecord

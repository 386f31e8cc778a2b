// Stand-in for Expo's Field annotation, marking a Record property that the runtime converts.
package expo.modules.kotlin.records

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Field

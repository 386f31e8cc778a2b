// Stand-in for Expo's Record marker: a class whose @Field properties the runtime converts from JavaScript objects.
package expo.modules.kotlin.records

interface Record

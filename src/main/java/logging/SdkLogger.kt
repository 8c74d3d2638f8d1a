/*
 * SdkLogger is another name for the same NativeLogger object.
 */
package logging

typealias SdkLogger = NativeLogger

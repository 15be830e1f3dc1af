// Stand-in for Google UMP (User Messaging Platform) FormError: not served by Maven Central.
package com.google.android.ump;

public class FormError {
}

// Plain stand-in for the UC web view's JavascriptInterface annotation
// (com.uc.webview.export.JavascriptInterface), which is not served by any public repository: it
// lets the SDK's code that marks methods for UC web views compile and run.
package com.uc.webview.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}

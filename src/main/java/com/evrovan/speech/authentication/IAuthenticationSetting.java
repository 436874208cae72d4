/*
 * Shares the platform's file path separator as FILE_SEP with implementing classes.
 */
package com.evrovan.speech.authentication;

import java.io.File;

public interface IAuthenticationSetting {
    String FILE_SEP = File.separator;
}

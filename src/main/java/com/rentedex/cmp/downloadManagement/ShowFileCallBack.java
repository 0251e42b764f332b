package com.rentedex.cmp.downloadManagement;

/**
 * The result of showing a file: 0 opened, 1 no app can open it, 2 the file does not exist,
 * 3 no uri can be made for it. decryptFilePath is the decrypted copy that was opened, if any.
 */
public interface ShowFileCallBack {
    void onResult(int resultCode, String decryptFilePath);
}

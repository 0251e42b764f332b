/* Stand-in for EasyProtector's emulator check callback (see EasyProtectorLib). */
package com.lahm.library;

public interface EmulatorCheckCallback {
    void findEmulator(String emulatorInfo);
}

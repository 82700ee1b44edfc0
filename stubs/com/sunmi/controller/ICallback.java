// Stand-in for the Sunmi V1 printer SDK (com.sunmi.controller.ICallback).
package com.sunmi.controller;

public interface ICallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String value);

    void onRaiseException(int code, String msg);
}

// Stand-in for the Alipay SDK's PayTask (billing is not rebuilt here): every order answers unpaid,
// resultStatus "6001" (cancelled), unless a test sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> answer = unpaid();

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        return new HashMap<>(answer);
    }

    /** For tests only: the answer to give; null restores the unpaid one. */
    public static void setAnswerForTest(Map<String, String> value) {
        answer = value == null ? unpaid() : value;
    }

    private static Map<String, String> unpaid() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        return result;
    }
}

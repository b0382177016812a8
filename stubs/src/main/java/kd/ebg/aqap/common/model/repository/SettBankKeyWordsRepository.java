/* Stands in for the host platform: clearing-bank numbers kept by keyword of the bank name. */
package kd.ebg.aqap.common.model.repository;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettBankKeyWordsRepository {
    private final Map<String, String> bankNoByKeyword = new LinkedHashMap<>();

    public void put(String keyword, String bankNo) {
        bankNoByKeyword.put(keyword, bankNo);
    }

    public String matchBankNoByKey(String bankName) {
        for (Map.Entry<String, String> e : bankNoByKeyword.entrySet()) {
            if (bankName != null && bankName.contains(e.getKey()))
                return e.getValue();
        }
        return null;
    }
}

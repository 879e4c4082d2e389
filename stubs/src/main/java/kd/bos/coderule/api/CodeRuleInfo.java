// Stand-in for the host platform: the numbering rule of an entity.
package kd.bos.coderule.api;

import java.util.List;

public class CodeRuleInfo {
    private final List<CodeRuleEntryInfo> ruleEntry;

    public CodeRuleInfo(List<CodeRuleEntryInfo> ruleEntry) {
        this.ruleEntry = ruleEntry;
    }

    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }
}

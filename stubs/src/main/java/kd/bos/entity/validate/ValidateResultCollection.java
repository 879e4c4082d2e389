// Stand-in for the host platform: the validation messages of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public int getErrorCount() {
        return allErrorInfo.size();
    }

    public String getMessage() {
        return allErrorInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\r\n"));
    }
}

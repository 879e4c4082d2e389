// Stand-in for the host platform: what an operation did: the ids it succeeded for, and the
// validation and error messages of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        if (message != null) {
            return message;
        }
        String all = getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\r\n"));
        return all.isEmpty() ? null : all;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(allErrorInfo);
        return all;
    }

    @Override
    public String toString() {
        return "success=" + success + ", successPkIds=" + successPkIds + ", messages=" + getAllErrorOrValidateInfo()
                + (message == null ? "" : ", message=" + message);
    }
}

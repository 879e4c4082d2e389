package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.exception.DapException;

/**
 * 检查当前用户对账簿类型的数据权限：没有权限的账簿不允许生成凭证
 */
public class CheckRightAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始检查账簿类型的数据权限", "CheckRightAction_0", "fi-ai-mservice",
                new Object[0]));
        AcctBookInfo book = templateContext.getBook();
        // The same rule as when the build scheme loads the books: a null list means the user's
        // book types are not restricted; otherwise the book's type must be in the list.
        List<Long> permittedBookTypes = AccSysUtil
                .getBookTypeDataPermission(Collections.singletonList(book.getAcctOrgId()));
        if (permittedBookTypes == null || permittedBookTypes.contains(book.getBookTypeId())) {
            return;
        }
        // The book id stands in for the name when the book has no name.
        String message = MessageFormat.format(ResManager.loadKDString("当前用户没有账簿 {0} 的账簿类型数据权限，不能生成凭证。",
                "CheckRightAction_1", "fi-ai-mservice", new Object[0]),
                book.getBookName() == null ? String.valueOf(book.getBookId()) : book.getBookName().toString());
        // The error carries every bill id of the source bill, the book and the template, so it is
        // reported against all of them.
        throw new DapException(message, templateContext.getSourceBill().getBillIds().toArray(), book.getBookId(),
                templateContext.getVchTemplate().getId(), null);
    }
}

/*
 * Returns the general-ledger account book ids linked to one given business book for a bill, trying
 * the book id first and otherwise the book type under the business book's org. It shares the
 * caller's cache keyed by BizBook.toString(). Unlike DapBookHelper it has no cost-center mapping,
 * no org fallback and no result object: a miss simply yields null.
 */
package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.BizBook;
import kd.fi.bd.business.service.GLAccountBookService;

public class DapBookHelper4BizBook {
	
	/**
	 * Owned by the caller; null results are stored too, so a business book that found nothing is
	 * not queried again.
	 */
	private Map<String, Set<AcctBook>> bizBook2AcctBookCache;
	
	public DapBookHelper4BizBook(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
		this.bizBook2AcctBookCache = bizBook2AcctBookCache;
	}
	
	/**
	 * 获取当前单据业务凭证关联的核算账簿
	 * @param billTypeKey
	 * @param billid
	 * @param billNo
	 * @param bizBook
	 * @param orgField
	 * @return 核算账簿id，无则返回null
	 */
	public Set<Long> getSingleBillAcctBook(String billTypeKey, Long billid, String billNo, BizBook bizBook,String orgField) {

		Set<AcctBook> bookSet = null;
		String bizBookStr = bizBook.toString();
		if(bizBook2AcctBookCache.containsKey(bizBookStr))
		{
			bookSet = bizBook2AcctBookCache.get(bizBookStr);
		}else {
			
			// When both ids are 0 no query runs and null is cached for the key.
			if (bizBook.getBookID() != 0L || bizBook.getBookTypeID() != 0L) {
				bookSet = getAcctBookFromBizBook(bizBook, billTypeKey,orgField);
			} 
			bizBook2AcctBookCache.put(bizBookStr, bookSet);
		}
		
		// Null and empty both return null; otherwise only the book ids are kept, so books that
		// differ only in other fields collapse to one id.
		if(bookSet == null || bookSet.size() == 0)
		{
			return null;
		}else {
			Set<Long> bookIdSet = new HashSet<>(16);
			for (AcctBook ab : bookSet) {
				bookIdSet.add(ab.getBookID());
			}
			
			return bookIdSet;
		}
	}
	
	
	private Set<AcctBook> getAcctBookFromBizBook(BizBook bizBook, String billTypeKey,String orgField) {
		// With a book id, it must belong to the business book's org; with only a type, the org and
		// type select the business book.
		if(bizBook.getBookID()!= 0L)
		{
			String appNumber = DapCache.getBillEntityAppNumber(billTypeKey);
			AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
			QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
			QFilter idFilter = new QFilter("id","=",bizBook.getBookID());
			
			boolean exist = QueryServiceHelper.exists(appconfig.bookEntity, new QFilter[] {idFilter,orgFilter});
			if(!exist)
			{
				return null;
			}
			
			return queryGLBook(bizBook.getBookID(),appconfig,bizBook.getAcctOrgID(),orgField);
		}else
		{
			String appNumber = DapCache.getBillEntityAppNumber(billTypeKey);
			AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
			QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
			QFilter typeFilter = new QFilter(appconfig.bookEntityTypeField, "=", bizBook.getBookTypeID());
	
			//根据组织和业务分账簿类型查业务分账簿
			DynamicObject bizBookObj = BusinessDataServiceHelper.loadSingle(appconfig.bookEntity,"id", new QFilter[]{orgFilter,typeFilter});
			if (bizBookObj == null) {
				return null;
			}
			
			return queryGLBook(bizBookObj.getLong("id"),appconfig,bizBook.getAcctOrgID(),orgField);
		}
	}
	
	/**
	 * Finds the GL books linked to the business book under the app and tags each with the given
	 * org and org field.
	 */
	private Set<AcctBook> queryGLBook(long bizBookID, AppBookConfig appconfig,long bizOrgID,String orgField)
	{
		AppInfo app = AppMetadataCache.getAppInfo(appconfig.appNumber);
		Set<Long> glBookids = GLAccountBookService.queryGlAccountBook(app.getId(), bizBookID, 0L);
		
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,org,bookstype",
				new QFilter("id", "in", glBookids).toArray());
		Set<AcctBook> res = new HashSet<>(16);
		for(DynamicObject glb :books)
		{
			res.add(new AcctBook(glb.getLong("org"),glb.getLong("bookstype"),glb.getLong("id"),bizOrgID,orgField));
		}
		
		return res;
	}
	


}

/*
 * Builds a BuildVchScheme that groups source bills by account book and accounting period before
 * vouchers are generated, and reports the bills that cannot be placed. Both buildScheme entry
 * points follow the same path: read the template's bookkeeping-date setting, load the account
 * books, load bills in batches of 500, and pre-check each batch against reoper. They then evaluate
 * the batch functions once per batch and compute each bill's bookkeeping date. Each bill is
 * attached to the SelectedAcctBook whose period covers that date, and a new one is created when
 * none does. Failures are gathered in BuildSchemaErrorCode records keyed by template, bill and
 * book, and buildErrorReport writes them through BuildVchReporter.
 */
package kd.fi.ai.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.BuildSchemaErrorCode;
import kd.fi.ai.SingleSplitAcctBook;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.FieldReplaceUtil;
import kd.fi.ai.util.PeriodUtil;

/**
 * Holds only static methods and keeps no state between calls; each buildScheme call creates its
 * own scheme, period cache and error records.
 */
public class AutoBuildVchSchemeHelper { 
	
	
	/**
     * 构建 凭证构建方案对象： 构建上下问环境
     * @param templates 选择使用的凭证模板
     * @param billids   模板对应的单据ID集合
     * @param multiDap  每张单据生成多张凭证
     * @param ignoreTemplateUnique 不要求模板唯一
     * @param mergeCode  多对一合并模板组的编码
     * @param eventClass 事件类别ID，为0时按单据处理
     * @return 构建方案，没有可用的账簿时返回null
     */
    public static BuildVchScheme buildScheme(Deque<DynamicObject> templates,String entityNumber ,AcctBook acctBook,Set<Long> billids,boolean multiDap,boolean ignoreTemplateUnique,String mergeCode,String cacheKeyId,Long eventClass,String previewpageid,String buildType,String reoper, String buildVoucherType, boolean isBizGenGlVch,boolean ignorebillstatus) {
    	 //确定业务组织、账簿、会计期间： 按凭证模板来切分单据
         BuildVchScheme scheme = new BuildVchScheme();
         // Each scheme gets a fresh random transaction id, so two calls never share one.
         scheme.setTransId(UUID.randomUUID().toString());
         scheme.setBatchCacheId(cacheKeyId);
         scheme.setIgnorebillstatus(ignorebillstatus);
         // Maps period id to period row. An entry is added just before each new SelectedAcctBook
         // is added to the scheme, so the lookup during period matching finds a period for every
         // book created in this call.
         Map<Long,DynamicObject> periodCache = new HashMap<>();
         // Holds keys made of the date expression plus the book type that an earlier template has
         // already handled. The key is shared across all templates in this call.
         Set<String> tempCache = new HashSet<>(templates.size());
         // Taken once, so every bill that uses the "newdate" setting gets the same timestamp in
         // the user's time zone.
         Date now = VchExpireDate.getNowByUserTimeZone();
         List<BuildSchemaErrorCode> templateValiError = new ArrayList<>(templates.size());
         for(DynamicObject template : templates){
        	 Long temId = template.getLong("id");
        	 List<Long> billIds = new ArrayList<>(billids);
        	 // One error record per template, holding its own copy of all bill ids so the report
        	 // can walk every bill for that template.
        	 BuildSchemaErrorCode bsErrorCode = new BuildSchemaErrorCode(temId,billIds);
        	 templateValiError.add(bsErrorCode);
        	 String toJson = template.getString("fxml");
        	 // A template with blank fxml cannot be deserialized, so it gets a template-level
        	 // message and is skipped.
        	 if(StringUtils.isBlank(toJson)){
        		String msg =  ResManager.loadKDString("模板FXML文件数据为空，请检查是否模板异常。", "AutoBuildVchSchemeHelper_11", "fi-ai-mservice");
        		bsErrorCode.setTemplateErrorMessage(msg);
        		continue;
        	 }
        	 VCHTemplate vchTemplate ; 
        	 try{
        		 // Any exception from DapCache while deserializing marks the template as broken
        		 // and moves on to the next one.
        		 vchTemplate = DapCache.getTemplate(temId, toJson);
        	 }catch (Exception e) {
        		 String msg = ResManager.loadKDString("模板反序列化出错，请删除后重建模板。", "AutoBuildVchSchemeHelper_1", "fi-ai-mservice");
        		 bsErrorCode.setTemplateErrorMessage(msg);
        		 continue;
			}
        	 //模板来源单据与当前单据不同时，替换核算组织字段
        	 if(!vchTemplate.getSourceBill().equals(entityNumber))
         	{
        		 // The template was built for a different source entity, so its accounting-org
        		 // field is mapped to the matching field of entityNumber. The mapping is applied
        		 // only when it contains the template's field.
        		 Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(vchTemplate.getSourceBill(), entityNumber);
        		 String acctOrg = vchTemplate.getAcctOrgSet();
        		 if(commonAndSourceFieldcol.containsKey(acctOrg))
        		 vchTemplate.setAcctOrgSet(commonAndSourceFieldcol.get(acctOrg));
         	}
        	 // The field comparison ignores case. On a mismatch the template is skipped with a
        	 // null template message, so the report falls back to its bill and book messages.
        	 if(!acctBook.getBizOrgField().equalsIgnoreCase(vchTemplate.getAcctOrgSet())){
        		String msg =  null;
        		bsErrorCode.setTemplateErrorMessage(msg);
         		continue;
			}
        	 VchExpireDate vchDateBox = vchTemplate.getVchDateSet2();
	         if(vchDateBox == null){
	        	 String msg =  ResManager.loadKDString("凭证模板设置的凭证日期为空,请检查凭证模板。", "AutoBuildVchSchemeHelper_2", "fi-ai-mservice");
	        	 bsErrorCode.setTemplateErrorMessage(msg);
	        	 continue;	
	         }
	         //凭证日期表达式，与账簿类型一起作为模板去重的键
	         String vchDateSet="";
	         // When the date box is blank, vchDateSet stays "", so the dedup key reduces to the
	         // book type alone.
	         if(StringUtils.isNotBlank(vchDateBox)){
	        	 vchDateSet=vchDateBox.getExp();
	         }
	        	ISingleTaskContext taskContext = new SingleTaskContext();
	  			// An eventClass of 0 means plain bills, so the source entity type comes from the
	  			// bill metadata; otherwise it is the event class's entity type.
	  			if(eventClass == 0L){
	  				taskContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(entityNumber));
	  	    	}else{
	  	    		taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(eventClass));
	  	    	}
	  			taskContext.setBuildVchContext(new BuildVchContext());
	  			taskContext.setBookInfo(new AcctBookInfo());
	        	// The compiler wraps the task context and the date setting. It supplies the select
	        	// string, the field properties and the date handler used below.
	        	VchDateComplier vchDateComplier = new VchDateComplier(taskContext,vchDateBox);
	          //获取核算主体的账簿
	        	DynamicObjectCollection bookFromAccSyss= loadBook(acctBook,vchTemplate);
	 	        // A null or empty result means no usable book for this template. The template gets
	 	        // a message and is skipped without touching the scheme.
	 	        if (bookFromAccSyss == null||bookFromAccSyss.isEmpty()) {
	 	        	 String msg = ResManager.loadKDString("核算主体没有设置核算体系或者会计账簿未设置。", "AutoBuildVchSchemeHelper_3", "fi-ai-mservice");
	 	        	bsErrorCode.setTemplateErrorMessage(msg);
	 	        	continue ;
	 	    	}
	 	        for (DynamicObject bookFromAccSys : bookFromAccSyss) {
	 	        	Long bookid = bookFromAccSys.getLong("id");
	 	        	bookFromAccSys.getLong("accounttable.id"); 
	 	        	// Example: expression "newdate" and book type 7 give the key "newdate7". A
	 	        	// later template with the same pair only appends its id to the first source
	 	        	// bill of every selected book with this book id, then skips this book.
	 	        	String tempCacheKey =vchDateSet+ bookFromAccSys.getString("bookstypeid");
	 	        	if(tempCache.contains(tempCacheKey)){
	 	        		for(SelectedAcctBook book : scheme.getSelectedBooks()){
		        			  if(book.getBookId() == bookFromAccSys.getLong("id")  ){
		   		     			 book.getSelectedSourceBills().get(0).getTemplateIds().add(template.getLong("id"));
		   		     		  }
		        		 }
	 	        		continue;
	 	        	}else{
	 	        		tempCache.add(tempCacheKey);
	 	        	}
	 	        	long periodTypeID = bookFromAccSys.getLong("periodtype.id");
	 	        	Long[] ids = billids.toArray(new Long[billids.size()]);
	 	        	Set<Long> idbatch = new HashSet<>(ids.length);
	 	            //用账簿当前期间初始化上下文
	 	        	Date lastDate = null;
	 	            // The book's current period bounds go into the task context for date
	 	            // evaluation; lastDate also serves the "lastdate" setting.
	 	            Date begindate = bookFromAccSys.getDate("begindate");
	 	            taskContext.getBookInfo().setCurrentPeriodBeginDate(begindate);
	 	            lastDate = bookFromAccSys.getDate("enddate");
	 	            taskContext.getBookInfo().setCurrentPeriodEndDate(lastDate);
	 	            // The index runs from 1 so that a batch closes at every 500th id or at the
	 	            // last id. Example: 1200 ids are processed as batches of 500, 500 and 200.
	 	            for(int i=1;i<ids.length+1;i++){
            		   idbatch.add(ids[i-1]);
            			if(i%500==0||i==ids.length){
            				Set<Long> errids = new HashSet<>(idbatch);
            				// The pre-check removes ids from idbatch. errids keeps exactly the
            				// removed ones, and each gets the "already generated under all
            				// operations" message.
            				DapWriteAndBlackOpSetUtil.preCheckBillidsToReoper(idbatch, reoper, entityNumber, bookFromAccSys.getLong("bookstypeid"));
            				errids.removeAll(idbatch);
            				String opermsg = ResManager.loadKDString("对应的单据在全部操作下均已经生成凭证。", "AutoBuildVchSchemeHelper_17", "fi-ai-mservice");
            				errids.stream().forEach(v->bsErrorCode.getBillErrorMessage().put(v, opermsg));
            			
            			String selector = null;
            			
  		    			// The selector reads the bill-number field (the events' number aliased as
  		    			// billno) plus every field the date setting needs.
  		    			if(eventClass == 0L){
  		    				selector = DapBuildVoucherCommonUtil.getBillNoFormBill(entityNumber);
  		    			}else{
  		    				selector = "number billno";
  		    			}
  		    			
  		    			selector = selector + "," + vchDateComplier.getSelectedSourceEntity().getSelectString();
	 	    			//这些ID 加载批量单据
  		    			DynamicObjectCollection bills = null;
	 	    	    	  if(eventClass == 0L){
	 	    	    		  // Plain bills are queried by id from entityNumber; event objects
	 	    	    		  // come from the data source for the event class.
	 	    	    		  bills= QueryServiceHelper.query(entityNumber,selector, new QFilter[]{new QFilter("id","in",idbatch)});
	 	    	    	  }else{
	 	    	    		  bills = DataSourceFactory.getDataSource().getEventObjectCollection(eventClass, idbatch,selector);
	 	    	    	  }
	 	    	    	 // The property dictionary must be built from the loaded rows' type before
	 	    	    	 // getFldProperties is read on the next line.
	 	    	    	 vchDateComplier.buildSourceRowPropsDictory(bills.getDynamicObjectType());
	 	        		Map<String, DynamicProperty> fldProperties = vchDateComplier.getSelectedSourceEntity().getFldProperties();
	 	        		
	 	        	//收集记账日期取值中的批量函数
	 	        	for(DynamicObject doo : bills){
	 	        		VchExpireDateGetHandle vchDateGetHandle = vchDateComplier.getDateGetHandler();
	 	        		List<Object> vchDateModes = vchDateGetHandle.getConditionModes();
	 	        		for (Object e: vchDateModes) {
	 	        			IGetValueMode gm = (IGetValueMode) e;
	 	        			if (gm instanceof ConditionMode) {
	 	        				((FormulaMode) gm).matchBatchFunction(fldProperties, doo);
	 	        			} else if (gm instanceof FormulaMode) {
	 	        				((FormulaMode) gm).matchBatchFunction(fldProperties, doo);
	 	        			}
	 	        		}
	 	        	}
	 	        		
	 	        	// Runs the collected batch functions once for the whole batch before any
	 	        	// bookkeeping date is read.
	 	        	batchCallFunction(taskContext);
	 	        	try {
	 	        		// The flag is present only while dates are evaluated. The finally block
	 	        		// removes it so it never stays on the thread, even when evaluation throws.
	 	        		ThreadCache.put("batchFunctionAvailable","batchFunctionAvailable");
		 	        	for( DynamicObject billObj : bills){
		 	        		Date bookDate = null;
		 	        		Long billid =billObj.getLong("id"); 
		 	        		// Date precedence: a fixed constant date with no expression wins, then
		 	        		// "newdate" (now), then "lastdate" (end of the current period),
		 	        		// otherwise the expression is evaluated for each bill.
		 	        		if(vchDateBox.ifFix()&&vchDateBox.getConstDate()!=null&&StringUtils.isEmpty(vchDateBox.getExp())){
		 	        			bookDate = vchDateBox.getConstDate();
		 	        		}else if("newdate".equalsIgnoreCase(vchDateSet)){
		 	        			bookDate = now;
		 	        		}else if("lastdate".equalsIgnoreCase(vchDateSet)){
		 	        			bookDate = lastDate;
		 	        		}
		 	        		else{
		 	        		    bookDate = vchDateComplier.getDateGetHandler().GetVchFldValue(fldProperties, billObj, null);
		 	        		// A null date records a bill error and skips the bill, unless
		 	        		// previewpageid is non-empty. In preview the current time is used
		 	        		// instead.
		 	        		if(null == bookDate ){
		 	        			 if(StringUtils.isEmpty(previewpageid)){
		 	        				 String msg = String.format(ResManager.loadKDString("获取记账日期为空，请检查凭证模板“%s”[记账日期]配置及对应单据数据。", "AutoBuildVchSchemeHelper_5", "fi-ai-mservice"), template.getString("name"));
			    	        		 bsErrorCode.getBillErrorMessage().put(billid,msg); 
			    	        		 continue;
		 	        			 }
		 	        			bookDate = new Date();
		 	        		}
		 	        		}
		 	        		boolean existBook = false;
		 					// Looks for an already selected book with the same book id whose
		 					// cached period contains the date, both ends inclusive. Example: with
		 					// monthly periods, bills dated Jan 15 and Jan 31 share one entry,
		 					// while Feb 3 gets a second one for the same book.
		 					for(SelectedAcctBook book : scheme.getSelectedBooks()){
		 						if(book.getBookId() != bookFromAccSys.getLong("id")){
		 							continue;
		 						}
		 						DynamicObject period = periodCache.get(book.getPeriodId());
		 						if(bookDate.compareTo(period.getDate("begindate")) <0  || bookDate.compareTo(period.getDate("enddate"))  >0 ){
		 							continue;
		 						}
		 						 			 
		 							 // The bill joins the first source bill of the matching book,
		 							 // and the template id is added only if it is not already
		 							 // listed.
		 							 book.getSelectedSourceBills().get(0).getBillIds().add(billObj.getLong("id"));
		 							Deque<Long> templateIds = book.getSelectedSourceBills().get(0).getTemplateIds();
		 							if(templateIds.contains(template.getLong("id"))){
		 							}
		 							else{
		 								templateIds.add(template.getLong("id"));
		 							}
		 							 existBook = true;
		 							 break;
		 					}
		 					if(!existBook){
		 						//如果不存在，需要创建新的选择,日期符合期间需要检测
		 					  //根据期间类型和值得到期间
		 						DynamicObject period = PeriodUtil.getPeriodByDate(bookDate,  periodTypeID, bookFromAccSys.getLong("curperiod.id"));
		 						if(null == period ){
		 							String msg =String.format(ResManager.loadKDString("根据日期[%s]获取对应期间类型的会计期间出错。", "AutoBuildVchSchemeHelper_8", "fi-ai-mservice"), bookDate);
		    		        		bsErrorCode.getBillErrorMessage().put(billid, msg);
		    		        		continue ;
		 						}
		 						periodCache.put(period.getLong("id"), period);
		 	            	    SelectedAcctBook sAcctBook = new SelectedAcctBook();
		 	            	    // The new book starts as BizAndGLVoucher, or OnlyGLVoucher when
		 	            	    // isBizGenGlVch is set.
		 	            	    sAcctBook.setBizOrgId(acctBook.getBizOrgID());
		 	            		sAcctBook.setBookId(bookFromAccSys.getLong("id"));
		 	            		sAcctBook.setPeriodId(period.getLong("id"));
		 	            		sAcctBook.setCoverGLVoucher(false);
		 	            		sAcctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
		 	            		if(isBizGenGlVch){
		 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);
		 	            		}
		 						
		 	        			// buildVoucherType "1" overrides to OnlyBizVoucher and "4" to
		 	        			// preVoucher; any other value keeps the type chosen above.
		 	        			if("1".equals(buildVoucherType))//只生成业务凭证
		 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);
		 	            		else if(!"2".equals(buildVoucherType) && "4".equals(buildVoucherType))//只生成预凭证
		 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.preVoucher);
		 	                   	// A type whose value is 0 becomes BillToBizAndGLVoucher when the
		 	                   	// org's biz-voucher system parameter is enabled.
		 	                   	if(0 == sAcctBook.getBuildVoucherType().getValue()&& DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(acctBook.getBizOrgID())){//业务单据转生两张凭证
		 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.BillToBizAndGLVoucher);
		 	                   	}
		 	                   	
		 						// Each new SelectedAcctBook carries exactly one source bill with
		 						// Single union type; later bills for the same book and period are
		 						// added to it.
		 						SelectedSourceBill sourceBill = new SelectedSourceBill();
		 						sourceBill.setEntityNumber(entityNumber);
		 						sourceBill.getBillIds().add(billid);
		 						sourceBill.setUnionType(GLVoucherUnionType.Single);
		 						sourceBill.setUnionFields(null);
		 						sourceBill.setMultiDap(multiDap);
		 						sourceBill.setIgnoreTemplateUnique(ignoreTemplateUnique);
		 						sourceBill.setMergeCode(mergeCode);
		 						sourceBill.getTemplateIds().add(template.getLong("id"));
		 						sAcctBook.getSelectedSourceBills().add(sourceBill);
		 	            		scheme.getSelectedBooks().add(sAcctBook);
		 					}
		 				}
	 	        	}finally {
						ThreadCache.remove("batchFunctionAvailable");
					}
				// The batch set is emptied so the next 500 ids start fresh.
				idbatch.clear();
            			}
            		}
	 	        String msg = ResManager.loadKDString("该账簿下的全部模板构造方案失败。", "AutoBuildVchSchemeHelper_14", "fi-ai-mservice");
	 	        // The bill error map is shared by all books of this template. When it holds as
	 	        // many entries as there are bill ids, this book is recorded as failed.
	 	        if(ids.length == bsErrorCode.getBillErrorMessage().size() ){
    		        		bsErrorCode.getBookErrorMessage().put(bookid, msg);
    		        		
    	        }
			}//账簿循环
	 	    // When every book of the template has a book error, the template's build status is set
	 	    // to false.
	 	    if( bookFromAccSyss.size() == bsErrorCode.getBookErrorMessage().size()){
        		bsErrorCode.setBuildStatus(false);
        	}
         }//模板循环
         // The error report is written only when no template reports a successful build status;
         // otherwise the errors are dropped here.
         List<BuildSchemaErrorCode> notfails = templateValiError.stream().filter(v->v.getBuildStatus()).collect(Collectors.toList());
         if(notfails.isEmpty()){
        	 Boolean ec = eventClass != 0L;
        	 buildErrorReport(templateValiError,entityNumber,ec,buildType, buildVoucherType);
        	 return null;
         } 
        
         // Returns null when no bill was placed, even if some template succeeded; no report is
         // written in that case.
         if(scheme.getSelectedBooks().size() == 0){
 			return null;
 		}
         return scheme;
    }

    /**
     * 批量校验异常的错误报告
     */
	private static void buildErrorReport(List<BuildSchemaErrorCode> templateValiError, String billtype,Boolean eventClass,String buildType, String buildVoucherType) {
		if(templateValiError.isEmpty()){
			return ;
		}
		 IBuildVchReporter reporter = new BuildVchReporter();
		 SourceBillInfo billInfo = new SourceBillInfo();
		 billInfo.setEntityNumber(billtype);
		 // Bill numbers are loaded once for the first record's bill ids. Every record that
		 // buildScheme creates holds a copy of the same id set.
		 List<Long> sids = templateValiError.get(0).getBillIds();
		 // Event objects use "number"; bills use their own bill-number field from
		 // DapBuildVoucherCommonUtil.
		 String billno = eventClass?"number":DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
		 String selectcol = "id,"+billno;
		 Map<Object,String>   idAndNo = new HashMap<>(sids.size());
		 // try-with-resources closes the DataSet after the id-to-number map is filled.
		 try(	DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", billtype, selectcol, new QFilter("id","in",sids).toArray(), null)){
			 for( Row row : queryDataSet){
				 Object id = row.get("id");
				 String no = row.getString(billno);
				 idAndNo.put(id, no);
			 }
		 }
		for(BuildSchemaErrorCode tve:templateValiError){
			List<Long> billIds = tve.getBillIds();
			Long templateid = tve.getTemplateid();
			for(Long billid:billIds){
				// Message precedence per bill: the template message, then that bill's message,
				// then all book messages joined with ";". A bill with none of these is not
				// reported.
				String msg = tve.getTemplateErrorMessage();
				if(msg == null)
         			 msg = tve.getBillErrorMessage().get(billid)!=null?tve.getBillErrorMessage().get(billid).toString():msg;
				if(msg==null){
					Map<Long, Object> bookErrorMessage = tve.getBookErrorMessage();
					if(!bookErrorMessage.isEmpty()){
						List<String>  messagecol = bookErrorMessage.entrySet().stream().map(v->v.getValue()!=null?v.getValue().toString():"").collect(Collectors.toList());
						msg = String.join(";", messagecol);
					}
					
				}
				if(msg == null)
					continue;
				reporter.AddErrorReport(null,  billInfo, billid, idAndNo.get(billid), String.valueOf(templateid), VoucherCheckItem.Bill, VoucherErrLevel.Error, msg,buildType, buildVoucherType);
         	}
		}
		// The report is saved once, after every record and bill has been added.
		reporter.SaveReoprt("gl");
	
	}
     
    /**
     * Always throws: the fixed "bookkeeping date is empty" message when templateDateInValid is
     * positive, otherwise expMsg.
     */
    private static void throwException(int templateDateInValid,String expMsg) throws Exception{
    	if(templateDateInValid>0){
    		 throw new Exception(ResManager.loadKDString("获取记账日期为空，请检查凭证模板[记账日期]配置及对应单据数据。", "AutoBuildVchSchemeHelper_10", "fi-ai-mservice"));
    	}else{
    		throw new Exception(expMsg);
    	}
    }
    
    //加载账簿注意不同的模板设置的可能不一样
    private static DynamicObjectCollection loadBook(AcctBook book,VCHTemplate vchTemplate){
    	
    	// The book-type data permission is looked up for the accounting org of the given book.
    	List<Long> orgIds = Collections.singletonList(book.getAcctOrgID());
     	List<Long> bookTypeList = AccSysUtil.getBookTypeDataPermission(orgIds);
     	QFilter bookTypeFilter =null;
         // A null permission list adds no book-type restriction.
         if(bookTypeList !=null) {
        	 bookTypeFilter=new QFilter("bookstype", "in", bookTypeList);
         }
    	// A non-zero book id selects exactly that book, and the template's book types and the
    	// enable flag are not applied.
    	if(book.getBookID() !=0 ){
    		List<QFilter> qFilters = new ArrayList<>();
    		qFilters.add(new QFilter("id","=",book.getBookID()));
    		if(bookTypeFilter!=null)
    			qFilters.add(bookTypeFilter);
  	        // The aliases bookstypeid, begindate and enddate are the names buildScheme reads from
  	        // each row.
  	        DynamicObjectCollection bookFromAccSys = QueryServiceHelper.query("gl_accountbook", "id,number,periodtype.id,curperiod.id,accounttable.id,bookstype.id bookstypeid,curperiod.enddate enddate,curperiod.begindate begindate", qFilters.toArray(new QFilter[0]));
  		    return bookFromAccSys;
    	}else{
    		List<QFilter> qFilters = new ArrayList<>();
     		// Without a book id, the org's enabled books are loaded, narrowed to the template's
     		// book types when it lists any.
     		qFilters.add(new QFilter("org","=",book.getAcctOrgID()));
	        if(!vchTemplate.getBookTypeIds().isEmpty()){
	        	qFilters.add(new QFilter("bookstype","in",vchTemplate.getBookTypeIds()));
	        }
	        if(bookTypeFilter!=null)
				qFilters.add(bookTypeFilter);
		        qFilters.add(new QFilter("enable", "=", "1"));
	        DynamicObjectCollection bookFromAccSys = QueryServiceHelper.query("gl_accountbook", "id,number,periodtype.id,curperiod.id,accounttable.id,bookstype.id bookstypeid,curperiod.enddate enddate,curperiod.begindate begindate", qFilters.toArray(new QFilter[0]));
		    return bookFromAccSys;
    	}
       
    }
   
     
    /**
     * Reports the errors of a single template record for the single-template buildScheme, using
     * the same message precedence as the list version: template, then bill, then joined book
     * messages.
     */
    private static void buildErrorReport(BuildSchemaErrorCode templateValiError,String billtype,Boolean eventClass,String buildType, String buildVoucherType) {
   		 IBuildVchReporter reporter = new BuildVchReporter();
   		 SourceBillInfo billInfo = new SourceBillInfo();
   		 billInfo.setEntityNumber(billtype);
   		 List<Long> sids = templateValiError.getBillIds();
   	     // The bill-number column depends on whether the ids are event objects or bills, as in the
   	     // list version.
   	     String billno = eventClass?"number":DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
   	     String selectcol = "id,"+billno;
   	     Map<Object,String>   idAndNo = new HashMap<>(sids.size());
   	    try(	DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", billtype, selectcol, new QFilter("id","in",sids).toArray(), null)){
   			 for( Row row : queryDataSet){
   				 Object id = row.get("id");
   				 String no = row.getString(billno);
   				 idAndNo.put(id, no);
   			 }
   		 }
		    Long templateid = templateValiError.getTemplateid();
			for(Long billid:sids){
   				// The template message, when present, is used for every bill of the record.
   				String msg = templateValiError.getTemplateErrorMessage();
   				if(msg == null)
             			 msg = templateValiError.getBillErrorMessage().get(billid)!=null?templateValiError.getBillErrorMessage().get(billid).toString():msg;
   				if(msg==null){
   					Map<Long, Object> bookErrorMessage = templateValiError.getBookErrorMessage();
   					if(!bookErrorMessage.isEmpty()){
   						List<String>  messagecol = bookErrorMessage.entrySet().stream().map(v->v.getValue()!=null?v.getValue().toString():"").collect(Collectors.toList());
   						msg = String.join(";", messagecol);
   					}
   				}
   				if(msg == null)
   					continue;
   				reporter.AddErrorReport(null, billInfo, billid, idAndNo.get(billid), String.valueOf(templateid), VoucherCheckItem.Bill, VoucherErrLevel.Error, msg,buildType, buildVoucherType);
            	}
		// Saved once after all bills of this record are added.
		reporter.SaveReoprt("gl");
   		
   	}
    
    
    /**
     * 构建 凭证构建方案对象： 构建上下问环境
     * @param vchtemplate 选择使用的凭证模板
     * @param billtype 单据类型
     * @param acctBook 拆分后的账簿
     * @param billids   模板对应的单据ID集合
     * @param multiDap  每张单据生成多张凭证
     * @param ignoreTemplateUnique 不要求模板唯一
     * @param mergeCode  多对一合并模板组的编码
     * @param eventClass 事件类别ID，为0时按单据处理
     * @param vchtemplateDataCache 凭证模板缓存数据
     * @return 构建方案，没有可用的账簿时返回null
     */
    public static BuildVchScheme buildScheme(DynamicObject vchtemplate, String billtype,
    		SingleSplitAcctBook acctBook,Set<Long> billids, boolean multiDap,
    		boolean ignoreTemplateUnique, String mergeCode,Long eventClass,String previewpageid,String buildType,String reoper, String buildVoucherType, boolean isBizGenGlVch,VchTemplateMainData vchtemplateDataCache) {
    	 //确定业务组织、账簿、会计期间： 按凭证模板来切分单据
         BuildVchScheme scheme = new BuildVchScheme();
         scheme.setTransId(UUID.randomUUID().toString());
         Map<Long,DynamicObject> periodCache = new HashMap<>();
         VchExpireDate.getNowByUserTimeZone();
          // ec tells the reporter whether the ids are event objects.
          Boolean ec = eventClass != 0L;
          Long temId = vchtemplate.getLong("id");
          // Error record for this one template, with a copy of all bill ids.
          BuildSchemaErrorCode bsErrorCode = new BuildSchemaErrorCode(temId, new ArrayList<>(billids));
          // The date setting comes from the cached template main data, so the template is not
          // deserialized again here.
          VchExpireDate vchDateBox = vchtemplateDataCache.getVchDateBox();
         if(vchDateBox == null){
        	 String msg =  ResManager.loadKDString("凭证模板设置的凭证日期为空,请检查凭证模板。", "AutoBuildVchSchemeHelper_2", "fi-ai-mservice");
        	 bsErrorCode.setTemplateErrorMessage(msg);
        	 // Without a date setting nothing can be placed, so the error is reported at once and
        	 // null is returned.
        	 buildErrorReport(bsErrorCode,billtype,ec,buildType, buildVoucherType);
        	 return null;
         }
         String vchDateSet="";
         if(StringUtils.isNotBlank(vchDateBox)){
        	 vchDateSet=vchDateBox.getExp();
         }
        	ISingleTaskContext taskContext = new SingleTaskContext();
  			if(eventClass == 0L){
  				taskContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(billtype));
  	    	}else{
  	    		taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(eventClass));
  	    	}
  			taskContext.setBuildVchContext(new BuildVchContext());
  			taskContext.setBookInfo(new AcctBookInfo());
        	VchDateComplier vchDateComplier = new VchDateComplier(taskContext,vchDateBox);
          //按账簿和账簿类型获取账簿
        	List<QFilter> qFilters = new ArrayList<>();
	   		// The book is matched by both id and book type; queryOne yields null when no row
	   		// matches.
	   		qFilters.add(new QFilter("id","=",acctBook.getBookID()));
	   		qFilters.add(new QFilter("bookstype","=",acctBook.getBookTypeID()));
	   		DynamicObject bookData = QueryServiceHelper.queryOne("gl_accountbook", "id,number,periodtype.id,curperiod.id,accounttable.id,bookstype.id bookstypeid,curperiod.enddate enddate,curperiod.begindate begindate", qFilters.toArray(new QFilter[0]));
	        if (bookData == null) {
	        	 String msg = ResManager.loadKDString("核算主体没有设置核算体系。", "AutoBuildVchSchemeHelper_18", "fi-ai-mservice");
	        	 bsErrorCode.setTemplateErrorMessage(msg);
		         buildErrorReport(bsErrorCode,billtype,ec,buildType, buildVoucherType);
	        	 return null ;
	    	}
	        // periodTypeID is used below to resolve a period for a date that no selected book
	        // covers.
	        long periodTypeID = bookData.getLong("periodtype.id");
	 	    //用账簿当前期间初始化上下文
			Date lastDate = null;
			Date begindate = bookData.getDate("begindate");
			// The current period bounds initialise the task context before any date is evaluated.
			taskContext.getBookInfo().setCurrentPeriodBeginDate(begindate);
			lastDate = bookData.getDate("enddate");
			taskContext.getBookInfo().setCurrentPeriodEndDate(lastDate);
			
			// The selector is built once for all batches.
			String billno = eventClass != 0L?"number billno":DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
			String selector = billno+","+vchDateComplier.getSelectedSourceEntity().getSelectString();
		    // Ids are split into lists of at most 500, so 1200 ids give lists of 500, 500 and 200.
		    List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(billids), 500);
 	    	for(List<Long> midids:splitbatch){
 	    	Set<Long> errids = new HashSet<>(midids);
 	  	    Set<Long> ids = new HashSet<>(midids);
 	  	    // The pre-check removes ids from the set; the removed ones get the "already generated"
 	  	    // bill message.
 	  	    DapWriteAndBlackOpSetUtil.preCheckBillidsToReoper(ids,reoper,billtype,bookData.getLong("bookstypeid"));
 	  	    errids.removeAll(ids);
 	  	    String opermsg = ResManager.loadKDString("对应的单据在全部操作下均已经生成凭证。", "AutoBuildVchSchemeHelper_17", "fi-ai-mservice");
 	  	    errids.stream().forEach(v->bsErrorCode.getBillErrorMessage().put(v, opermsg));
			
			 //这些ID 加载批量单据
 	    	  DynamicObjectCollection bills = null;
 	    	  if(eventClass == 0L){
 	    		  bills= QueryServiceHelper.query(billtype,selector, new QFilter[]{new QFilter("id","in",ids)});
 	    	  }else{
 	    		  bills = DataSourceFactory.getDataSource().getEventObjectCollection(eventClass, ids,selector);
 	    	  }
 	    	 // The dictionary is built from the loaded rows' type before the field properties are
 	    	 // read.
 	    	 vchDateComplier.buildSourceRowPropsDictory(bills.getDynamicObjectType());
        	 Map<String, DynamicProperty> fldProperties = vchDateComplier.getSelectedSourceEntity().getFldProperties();
        		// Batch functions needed by each row's date modes are matched before they are run
        		// together.
        		for(DynamicObject doo:bills){
   	   	 				VchExpireDateGetHandle vchDateGetHandle = vchDateComplier.getDateGetHandler();
	   	 				List<Object> vchDateModes = vchDateGetHandle.getConditionModes();
	   	 				for (Object e: vchDateModes) {
	   	 					IGetValueMode gm = (IGetValueMode) e;
	   	 					if (gm instanceof ConditionMode) {
	   	 						((FormulaMode) gm).matchBatchFunction(fldProperties, doo);
	   	 					} else if (gm instanceof FormulaMode) {
	   	 						((FormulaMode) gm).matchBatchFunction(fldProperties, doo);
	   	 					}
	   	 				}
   	 			}
	   	 		
        		// Batch functions are evaluated once per batch; the flag below stays set only
        		// during date evaluation.
        		batchCallFunction(taskContext);
	        	try {
	        		ThreadCache.put("batchFunctionAvailable","batchFunctionAvailable");
	 	        	for( DynamicObject billObj : bills){
	 	        		Date bookDate = null;
	 	        		Long billid =billObj.getLong("id"); 
	 	        	    // Here the date is always evaluated through the handler; the fixed,
	 	        	    // "newdate" and "lastdate" shortcuts of the other overload are not
	 	        	    // applied.
	 	        	    bookDate = vchDateComplier.getDateGetHandler().GetVchFldValue(fldProperties, billObj, null);
		 	        		if(null == bookDate ){
		 	        			 // A null date is a bill error unless previewpageid is set, in
		 	        			 // which case the current time is used.
		 	        			 if(StringUtils.isEmpty(previewpageid)){
		 	        				String msg = String.format(ResManager.loadKDString("获取记账日期为空，请检查凭证模板“%s”[记账日期]配置及对应单据数据。", "AutoBuildVchSchemeHelper_5", "fi-ai-mservice"), vchtemplate.getString("name"));
		 	        				bsErrorCode.getBillErrorMessage().put(billid,msg);
				 	        		continue ;
								 
		 	        			 }
		 	        			bookDate = new Date();
		 	        		}
		 	        		
	 	        		boolean existBook = false;
	 					// Same inclusive period matching as the other overload: same book id and
	 					// the cached period contains the date.
	 					for(SelectedAcctBook book : scheme.getSelectedBooks()){
	 						if(book.getBookId() != bookData.getLong("id")){
	 							continue;
	 						}
	 						DynamicObject period = periodCache.get(book.getPeriodId());
	 						if(bookDate.compareTo(period.getDate("begindate")) <0  || bookDate.compareTo(period.getDate("enddate"))  >0 ){
	 							continue;
	 						}
	 						book.getSelectedSourceBills().get(0).getBillIds().add(billObj.getLong("id"));
	 						Deque<Long> templateIds = book.getSelectedSourceBills().get(0).getTemplateIds();
	 						 if(templateIds.contains(vchtemplate.getLong("id"))){
	 							}
	 							else{
	 								templateIds.add(vchtemplate.getLong("id"));
	 							}
							existBook = true;
							break;
	 					}
	 					if(!existBook){
	 						//如果不存在，需要创建新的选择,日期符合期间需要检测
	 					  //根据期间类型和值得到期间
	 						DynamicObject period = PeriodUtil.getPeriodByDate(bookDate,  periodTypeID, bookData.getLong("curperiod.id"));
	 						if(null == period ){
	 							String msg = String.format(ResManager.loadKDString("根据日期[%s]获取对应期间类型的会计期间出错。", "AutoBuildVchSchemeHelper_8", "fi-ai-mservice"), bookDate);
		    		        	 bsErrorCode.getBillErrorMessage().put(billid, msg);
		    		        		continue ;
	 						}
	 						periodCache.put(period.getLong("id"), period);
	 						SelectedAcctBook sAcctBook = new SelectedAcctBook();
	 						sAcctBook.setBizOrgId(acctBook.getBizOrgID());
	 						sAcctBook.setBookId(bookData.getLong("id"));
	 						sAcctBook.setPeriodId(period.getLong("id"));
	 						sAcctBook.setCoverGLVoucher(false);
	 						sAcctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
	 						if(isBizGenGlVch)
	 							sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);
	 	        			// buildVoucherType "1" and "4" override the default type exactly as in
	 	        			// the other overload.
	 	        			if("1".equals(buildVoucherType))//只生成业务凭证
	 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);
	 	            		else if(!"2".equals(buildVoucherType) && "4".equals(buildVoucherType))//只生成预凭证
	 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.preVoucher);
	 	        			if(0 == sAcctBook.getBuildVoucherType().getValue()&& DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(acctBook.getBizOrgID())){//业务单据转生两张凭证
	 	            			sAcctBook.setBuildVoucherType(BuildVoucherType.BillToBizAndGLVoucher);
	 	                	}
	 						SelectedSourceBill sourceBill = new SelectedSourceBill();
	 						sourceBill.setEntityNumber(billtype);
	 						sourceBill.getBillIds().add(billid);
	 						sourceBill.setUnionType(GLVoucherUnionType.Single);
	 						sourceBill.setUnionFields(null);
	 						sourceBill.setMultiDap(multiDap);
	 						sourceBill.setIgnoreTemplateUnique(ignoreTemplateUnique);
	 						sourceBill.setMergeCode(mergeCode);
	 						sourceBill.getTemplateIds().add(vchtemplate.getLong("id"));
	 						// This overload also stores the event class id on the source bill.
	 						sourceBill.setEventClassID(eventClass);
	 						sAcctBook.getSelectedSourceBills().add(sourceBill);
	 	            		scheme.getSelectedBooks().add(sAcctBook);
	 					}
	 				}
	        	}finally {
					ThreadCache.remove("batchFunctionAvailable");
				}
    		}
	        // Bill errors are reported whenever any exist, even when a scheme with placed bills is
	        // returned.
	        if(!bsErrorCode.getBillErrorMessage().isEmpty())
	        buildErrorReport(bsErrorCode,billtype,ec,buildType, buildVoucherType);
         // Returns null when no bill was placed in any batch.
         if(scheme.getSelectedBooks().size() == 0){
 			return null ;
 		}
         return scheme;
    }
    /**
     * 调用批量函数
     */
    private static void batchCallFunction(ISingleTaskContext taskContext) {
        // Keys are the fi.ai functions gathered during matching; after this call their values hold
        // the batch results.
        Map<kd.fi.ai.function.Function, Object> batchFunValues = taskContext.getBatchFunValues();
        Map<String, Set<kd.fi.ai.function.Function>> batchFunMap = new HashMap<>();

        for (kd.fi.ai.function.Function fc : batchFunValues.keySet()) {
            // Functions are grouped by name so that each name's handler runs once with all of its
            // calls.
            Set<kd.fi.ai.function.Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> new HashSet<>());
            fcSet.add(fc);
        }
        for (Map.Entry<String, Set<kd.fi.ai.function.Function>> entry : batchFunMap.entrySet()) {
            IBatchFunctionHandler handler = Function.getBatchFunctionHandler(entry.getKey());
            // The handler's results are merged back into the same map; a null result leaves the
            // existing entries unchanged.
            Map<kd.fi.ai.function.Function, Object> vals = handler.execute(entry.getValue());
            if (vals != null) {
                batchFunValues.putAll(vals);
            }

        }
        // 调用平台批量函数
        Map<BatchFuncRunParam, Object> bosBatchFunValues = taskContext.getBosBatchFunValues();
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        Map<BatchFuncRunParam, Object> batchRunResult = batchFuncParser.batchCall(bosBatchFunValues.keySet(),
                new CRExpressionContext(null, null, null), taskContext.getFuncLib());
        bosBatchFunValues.putAll(batchRunResult);
    }
}

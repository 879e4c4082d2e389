/*
 * Exports the chosen voucher templates to a file and returns its bytes, and imports a byte packet
 * of templates into an organization. Both methods answer with a map whose "code" is 0 on success
 * and 1 on failure, and failures carry a "msg". Export collects primary keys from the selected
 * list rows, while import needs non-empty bytes and a non-zero org before it calls the file
 * utility.
 */
package kd.fi.ai.mservice.service;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.fi.ai.service.VchTemplateImAndExportService;
import kd.fi.ai.util.DapFileUtil;

import org.apache.commons.io.FilenameUtils;

public class VchTemplateImAndExportServiceImpl implements VchTemplateImAndExportService {

    @Override
    public Map<String, Object> exportPacket(Map<String, Object> map)
    {
        Map<String,Object> returnMap=new HashMap<>();

        // Each primary key is turned into text and parsed, so a non-numeric key throws
        // NumberFormatException.
        List<ListSelectedRow> listSelectedRowList= (List<ListSelectedRow>)map.get("listSelectedRowList");
        long[] vchTemplateIds=new long[listSelectedRowList.size()];
        for (int i = 0; i < listSelectedRowList.size(); i++) {
            vchTemplateIds[i]=Long.parseLong(listSelectedRowList.get(i).getPrimaryKeyValue()+"");
        }
        String localPath=DapFileUtil.genLocalPath();
        // This file is deleted only on the success branch below.
        File file = DapFileUtil.genFileByLocalPath();

        Map<String, String> result = DapFileUtil.exportTemplate(localPath,vchTemplateIds);
        // Any error or warning fails the export, and the error text is preferred over the warning
        // for msg.
        if(!StringUtils.isNotBlank(result.get("error"))&&!StringUtils.isNotBlank(result.get("warning"))){
            InputStream in = null;
            byte[] byte_arr = null;
            // The path is rebuilt as the directory of the returned fileName plus its bare name.
            File f = new File(FilenameUtils.getFullPath(result.get("fileName"))+FilenameUtils.getName(result.get("fileName")));
            try {
                in = new BufferedInputStream(new FileInputStream(f));
                // If the file is not found, byte_arr stays null and code 0 is still returned.
                byte_arr = DapFileUtil.inputStreamToByteArray(in);
            } catch (FileNotFoundException e) {
            }finally{
                try {
                    if(in != null){
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
            DapFileUtil.deleteFile(file);
            returnMap.put("code",0);
            returnMap.put("byte_arr",byte_arr);
            returnMap.put("file_name",FilenameUtils.getName(result.get("fileName")));
            return returnMap;
        }else{
            returnMap.put("code",1);
            returnMap.put("msg",StringUtils.isNotBlank(result.get("error"))?result.get("error"):result.get("warning"));
            return returnMap;
        }
    }

    public Map<String, Object> importPacket(Map<String, Object> map){
        Map<String,Object> returnMap=new HashMap<>();


        byte[] byte_arr=(byte[])map.get("byte_arr");
        // The "byte_arr" entry must be present, since length is read on it directly.
        if(byte_arr.length==0){
            returnMap.put("msg", ResManager.loadKDString("字节数据不能为空", "VchTemplateImAndExportServiceImpl_2", "fi-ai-mservice", new Object[0]));
            returnMap.put("code",1);
            return returnMap;
        }
        // A missing org and an org of "0" both end in the same rejection; non-numeric text throws
        // NumberFormatException.
        Long    orgid=0L;
        if(map.get("org") != null){
            orgid=Long.parseLong(map.get("org").toString());
        }

        if(orgid==0L){
            returnMap.put("msg", ResManager.loadKDString("组织不能为空", "VchTemplateImAndExportServiceImpl_1", "fi-ai-mservice", new Object[0]));
            returnMap.put("code",1);
            return returnMap;
        }

        // The empty result map is handed in, but the outcome is read from the returned map's
        // "ERROR" key, upper case unlike the export's "error".
        Map<String,String> result=new HashMap<>();
        // This is the kd.bos.algo.olap.util stream class, not the java.io one.
        ByteArrayInputStream   inputStream   =   new   ByteArrayInputStream(byte_arr);
        Map<String, String> inportVchZipfile = DapFileUtil.inportVchZipfile(orgid,result,inputStream);

        if(StringUtils.isNotBlank(inportVchZipfile.get("ERROR"))){
            returnMap.put("msg",inportVchZipfile.get("ERROR"));
            returnMap.put("code",1);
            return returnMap;
        }else{
            // Success carries no msg.
            returnMap.put("code",0);
            return returnMap;
        }



    }
}

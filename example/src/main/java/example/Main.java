/*
 * Runs one job against the host platform from command-line words. main reads the options in order:
 * each --data file is loaded, and --user and --org set the request context, before the job runs,
 * even when they come after the job words. run then carries out the job: it either runs a host
 * operation or converts text arguments and calls a method by reflection. text prints the result,
 * and then each --show target is printed. load and fill turn a data file into database rows or
 * saved entity records, and LOADED stops a file from being loaded twice.
 */
package example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBStore;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part for one job: loads the data files, sets the current user, runs the job
 * and prints what came back and the rows asked for.
 *
 * <pre>
 * [--data file.json|file.sql]... [--user id] [--org id] [--show table|entity|cache:module]... job
 * job: op &lt;operation&gt; &lt;entity&gt; &lt;id&gt;...
 *      call &lt;class&gt; &lt;method&gt; [argument]...   (text as is for a String or enum, a file for a
 *                                                workbook, entity:id for a DynamicObject the host loads,
 *                                                else JSON, or class:JSON for an object of that class;
 *                                                inside JSON, "@type" names the class of a host or project object
 *                                                and x'hex' gives bytes)
 * </pre>
 */
public class Main {
    /**
     * Normalized absolute paths of the data files already loaded in this JVM.
     */
    private static final Set<String> LOADED = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // Lets "@type" inside argument JSON name classes under these two package prefixes.
        com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance().addAccept("kd.bos.");
        com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance().addAccept("kd.fi.");
        List<String> job = new ArrayList<>();
        List<String> show = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data":
                    // Each option takes the next word as its value, so an option given as the last
                    // word throws ArrayIndexOutOfBoundsException.
                    load(args[++i]);
                    break;
                case "--user":
                    RequestContext.get().setCurrUserId(Long.parseLong(args[++i]));
                    break;
                case "--org":
                    RequestContext.get().setOrgId(Long.parseLong(args[++i]));
                    break;
                case "--show":
                    show.add(args[++i]);
                    break;
                default:
                    // Every word that is not an option or an option's value joins the job, in
                    // order.
                    job.add(args[i]);
            }
        }
        if (!job.isEmpty()) {
            System.out.println("result: " + text(run(job)));
        }
        for (String name : show) {
            System.out.println(name + ":");
            if (name.startsWith("cache:")) {
                // substring(6) drops "cache:", so "cache:X" asks for module X; a name that is not
                // a module makes valueOf throw IllegalArgumentException.
                CacheHelper.getDistributeCache(CacheModule.valueOf(name.substring(6))).entries()
                        .forEach((key, value) -> System.out.println("  " + key + " = " + value));
            } else if (name.startsWith("t_")) {
                // Names starting with "t_" are read as table names; each row prints as lower-case
                // column=value pairs.
                DataSet ds = DBStore.query("select * from " + name, null);
                for (Row row : ds) {
                    StringBuilder sb = new StringBuilder("  ");
                    for (int c = 0; c < ds.getRowMeta().getFieldCount(); c++) {
                        sb.append(ds.getRowMeta().getField(c).getName().toLowerCase()).append('=').append(row.get(c)).append(' ');
                    }
                    System.out.println(sb);
                }
            } else {
                // Any other name is an entity, and all of its records are loaded and printed.
                for (DynamicObject o : ORM.create().load(name, null, null)) {
                    System.out.println("  " + o);
                }
            }
        }
        // Ends the JVM with status 0 once printing is done, which also stops threads the host left
        // running.
        System.exit(0);
    }

    static Object run(List<String> job) throws Exception {
        if ("op".equals(job.get(0))) {
            List<Object> ids = new ArrayList<>();
            for (String id : job.subList(3, job.size())) {
                // Ids that look like integers become Long and the rest stay text, so "op delete e
                // 42 abc" passes [42L, "abc"].
                ids.add(id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
            }
            return OperationServiceHelper.executeOperate(job.get(1), job.get(2), ids.toArray());
        }
        Class<?> type = Class.forName(job.get(1));
        List<String> args = job.subList(3, job.size());
        // getMethods gives public methods, inherited ones too; the first one with the right name
        // and argument count is used.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(job.get(2)) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    String arg = args.get(i);
                    int colon = arg.indexOf(":{");
                    Class<?> param = m.getParameterTypes()[i];
                    // The checks run in this order: workbook file, then "entity:id" (e.g.
                    // "bd_x:42" loads id 42 of bd_x, and the text must contain a colon), then
                    // class:JSON when ":{" follows the first character, which applies even to a
                    // String parameter. Next comes raw text for a String, or for an Object whose
                    // text does not start with [, {, a quote, a digit or "-". An enum name is
                    // quoted, and anything else is parsed as JSON of the generic parameter type.
                    values[i] = org.apache.poi.ss.usermodel.Workbook.class.isAssignableFrom(param)
                            ? org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.File(arg))
                            : param == DynamicObject.class ? BusinessDataServiceHelper.loadSingle(Long.valueOf(arg.substring(arg.indexOf(':') + 1)), arg.substring(0, arg.indexOf(':'))) : colon > 0 ? JSON.parseObject(arg.substring(colon + 1), Class.forName(arg.substring(0, colon)))
                            : param == String.class || param == Object.class && !arg.matches("[\\[{\"0-9-].*") ? arg : param.isEnum() ? JSON.parseObject('"' + arg + '"', param)
                            : JSON.parseObject(arg, m.getGenericParameterTypes()[i]);
                }
                // An instance method gets a new object made by the class's no-argument constructor
                // on every call.
                Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                return m.invoke(target, values);
            }
        }
        throw new IllegalArgumentException("No method " + job.get(2) + " with " + args.size() + " arguments in " + type.getName());
    }

    /** Loads a data file: SQL statements, or entity records ({"entity": [record, ...]}) saved through the host's save. */
    public static void load(String file) throws Exception {
        // A file is loaded once: the tests of one run share the database.
        if (!LOADED.add(Paths.get(file).toAbsolutePath().normalize().toString())) {
            return;
        }
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        if (file.endsWith(".sql")) {
            // A .sql file runs as a script; any other extension is read as entity JSON.
            DBStore.runScript(text);
            return;
        }
        JSONObject data = JSON.parseObject(text);
        for (String entity : data.keySet()) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(o, (JSONObject) record);
                objects.add(o);
            }
            // All records of one entity are saved in a single save call.
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    static void fill(DynamicObject o, Map<String, Object> record) {
        for (Map.Entry<String, Object> e : record.entrySet()) {
            DynamicProperty p = o.getDynamicObjectType().getProperty(e.getKey());
            if (p instanceof EntryProp) {
                // An entry property must hold a JSON array; each row gets a new entry row and is
                // filled by recursion, so nested entries load too.
                for (Object row : (JSONArray) e.getValue()) {
                    fill(o.getDynamicObjectCollection(e.getKey()).addNew(), (JSONObject) row);
                }
            } else {
                // Other values are set as fastjson parsed them, with no conversion to the
                // property's type.
                o.set(e.getKey(), e.getValue());
            }
        }
    }

    static String text(Object result) {
        if (result instanceof DynamicObject || result == null) {
            // null prints as "null", and a DynamicObject prints through its own toString.
            return String.valueOf(result);
        }
        if (result instanceof DynamicObject[]) {
            return java.util.Arrays.toString((Object[]) result);
        }
        if (result instanceof kd.bos.entity.operate.result.OperationResult) {
            return result.toString();
        }
        return JSON.toJSONString(result);
    }
}

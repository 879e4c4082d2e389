/*
 * Turns model objects into JSON and back through fastjson, using a serialize config and a parser
 * config owned by the single shared instance. The constructor binds one collection serializer to
 * five model classes in both configs. registerDefaultCustomSerializer can add bindings later, and
 * every later toJSONString or parse call on the instance sees them.
 */
package kd.fi.v2.fah.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.InputStream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.models.modeling.base.BaseModelCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.serializer.CustomCollectionModelSerializer;

public class FahSerializeHelper {
	
	/**
	 * Both configs are private to this instance, so bindings made here leave fastjson's global
	 * configs unchanged.
	 */
	private final SerializeConfig serializeConfig = new SerializeConfig();
	private final ParserConfig parserConfig = new ParserConfig();



	private static final Class[] collectionClazz =
			new Class[] {DataModelFieldCollection.class, DataModelCfg.class,FlexFieldGrpCfg.class, MappingStructureMeta.class, BaseModelCollection.class};

	private static final FahSerializeHelper _instance = new FahSerializeHelper();




	/**
	 * One CustomCollectionModelSerializer object serves as both writer and reader for every class
	 * in collectionClazz.
	 */
	private FahSerializeHelper() {
		CustomCollectionModelSerializer collectionSerializer = new CustomCollectionModelSerializer();
		for (Class clazz : collectionClazz) {
			serializeConfig.put(clazz, collectionSerializer);
			parserConfig.putDeserializer(clazz, collectionSerializer);

		}
	}


	public static FahSerializeHelper getInstance() {
		return _instance;
	}

	/**
	 * Changes the shared instance, so a binding applies to all later calls from any caller; a null
	 * serializer or deserializer leaves that side's current binding in place.
	 */
	public void registerDefaultCustomSerializer(Class clazz, ObjectSerializer serializer, ObjectDeserializer deserializer) {

		if (serializer != null) {
			serializeConfig.put(clazz, serializer);
		}
		if (deserializer != null) {
			parserConfig.putDeserializer(clazz, deserializer);
		}
	}


	/**
	 * Model对象序列化
	 *
	 * @param source			对象
	 * @param prettyFormat   是否格式化输出
	 * @return				序列化后字符串, source为null时返回null
	 */
	public String toJSONString(Object source, boolean prettyFormat) {

		if (source == null) {
			return null;
		}


		// Transient fields are skipped in both modes; prettyFormat only adds indentation and line
		// breaks.
		if (prettyFormat) {
			return JSON.toJSONString(source, serializeConfig, SerializerFeature.PrettyFormat, SerializerFeature.SkipTransientField);
		}
		return JSON.toJSONString(source, serializeConfig, SerializerFeature.SkipTransientField);
	}

	/**
	 * Model对象序列化(不格式化), source为null时返回null
	 *
	 */
	public String toJSONString(Object source) {
		return toJSONString(source, false);
	}


	/**
	 * JSON反序列化指定类型对象
	 *
	 * @param jsonString     JsonString字符串
	 * @param classType     用户传入的需要解析对象类型
	 * @param <T>			泛型
	 * @return           实例对象
	 */
	public <T> T parse(String jsonString, Class<T> classType) {
		// Returns null without parsing when the text is empty or no target type is given.
		if (StringUtils.isEmpty(jsonString) || classType == null) {
			return null;
		}
		return JSON.parseObject(jsonString, classType, parserConfig);
	}

	/**
	 * 序列化对象成base64字符串
	 *
	 * @param source 原始对象
	 * @return base64字符串
	 */
	public String serializeToBase64(Object source) {
		// Goes through the platform serializer, so the JSON class bindings have no effect on this
		// form.
		return SerializationUtils.serializeToBase64(source);
	}

	/**
	 * 解析base64字符串为Java对象
	 *
	 * @param base64String base64字符串
	 * @param <T>           泛型标记
	 * @return 指定类型的实例
	 */
	public <T> T deSerializeFromBase64(String base64String) {
		return SerializationUtils.deSerializeFromBase64(base64String);
	}


	public InputStream getJsonInputStream(Object source) {
		// Always serializes without pretty formatting before the text is wrapped in a stream.
		return StringUtils.getInputStream(toJSONString(source));
	}




}

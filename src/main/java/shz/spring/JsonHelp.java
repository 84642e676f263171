/*
 * Wraps fastjson in two groups of helpers: serialization that takes plain lambdas in place of
 * fastjson's property, name and value filters, and parsing that builds the target Type from a list
 * of types. Parse failures give null or an empty list instead of an exception.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.NameFilter;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;

import shz.ToList;
import shz.Validator;

public final class JsonHelp {
	private JsonHelp() {
		throw new IllegalStateException();
	}
	
	public static <T> String toJSONString(
			T t, SerializeConfig config, 
			BiPredicate<String, Object> propertyFilter, 
			BiFunction<String, Object, String> nameFilter, 
			BiFunction<String, Object, Object> valueFilter, 
			String dateFormat,
			int defaultFeatures,
			SerializerFeature... features) { 
		// All three filters are always installed, so none of the lambdas may be null; the owning
		// object that fastjson passes to each filter is dropped.
		return JSON.toJSONString(t, config, new SerializeFilter[] {
				(PropertyFilter)(object, name, value) -> propertyFilter.test(name, value),
				(NameFilter)(object, name, value) -> nameFilter.apply(name, value),
				(ValueFilter)(object, name, value) -> valueFilter.apply(name, value)
		}, dateFormat, defaultFeatures, features);
	}
	
	public static String toJSONString(Object obj, 
			BiPredicate<String, Object> propertyFilter, 
			BiFunction<String, Object, String> nameFilter, 
			BiFunction<String, Object, Object> valueFilter,
			SerializerFeature... features) {
		return toJSONString(obj, SerializeConfig.globalInstance, propertyFilter, nameFilter, valueFilter, 
				null, JSON.DEFAULT_GENERATE_FEATURE, features);
	}
	
	public static String toJSONString(Object obj, String[] exclude, SerializerFeature... features) {
		// Keeps every property when exclude is blank and otherwise drops those whose names are
		// listed. Names are left unchanged, and null values are replaced by empty strings.
		return toJSONString(obj, (name,value) -> Validator.isBlank(exclude) || Arrays.stream(exclude).parallel().noneMatch(name::equals), 
				(name,value) -> name, (name,value) -> value == null ? "" : value, features);
	}
	
	public static String toJSONString(Object obj, SerializerFeature... features) {
		// Null is passed as exclude, so the Validator.isBlank check above keeps every property.
		return toJSONString(obj, null, features);
	}
	// 一个类型即结果类型, 多个为原始类型及其泛型实参, 无则为JSONObject
	private static Type type(Type... types) {
		if(types.length == 0) return JSONObject.class;
		// For example, type(Map.class, String.class, Integer.class) builds Map<String,Integer>
		// with no owner type, and type(User.class) is just User.class.
		return types.length == 1 ? types[0] : new ParameterizedTypeImpl(Arrays.copyOfRange(types, 1, types.length), null, types[0]);
	}
	/**
	 * 按给定的泛型实参解析json字符串, 解析失败时返回null
	 * @param jsonStr json字符串
	 * @param actualTypeArguments 泛型实参
	 * @return 解析结果
	 */
	@SuppressWarnings("unchecked")
	public static <T>T parseObject(final String jsonStr, final Type ...actualTypeArguments) {
		try {
			return (T) JSON.parseObject(jsonStr, type(actualTypeArguments));
		} catch (Throwable t) {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> parseArray(String jsonStr, Type... actualTypeArguments) {
		JSONArray array;
		try {
			array = JSON.parseArray(jsonStr);
		} catch (Throwable t) {
			// Text that cannot be parsed gives an empty immutable list instead of null.
			return Collections.emptyList();
		}
		if(array == null || array.size() == 0) return Collections.emptyList();
		Type type = type(actualTypeArguments);
		// Each element is converted on its own, and one that fails to convert becomes a null entry
		// instead of failing the whole result; the array size is passed to ToList.explicitCollect
		// as the expected size.
		return (List<T>) ToList.explicitCollect(IntStream.range(0, array.size()).mapToObj(i -> {
			try {
				return array.getJSONObject(i).toJavaObject(type);
			} catch (Throwable t) {
				return null;
			}
		}), array.size());
	}
}

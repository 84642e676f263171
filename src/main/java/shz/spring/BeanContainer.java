/*
 * Gives static access to the Spring application context, which initialize stores once while the
 * context is being prepared, and serves bean lookups, bean registrations and reflective calls
 * against it. The lookup overloads turn every failure into null, and the Supplier variants fall
 * back to building an object and registering it as a singleton so later lookups find it. Bean
 * definitions are registered one at a time or in bulk for scanned classes, always under the
 * class's simple name. Apart from getBeanClass and the parameter-name helpers, every static method
 * needs initialize to have run first.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.env.Environment;

import shz.AccessibleHelp;
import shz.ToObject;
import shz.Validator;
import shz.constant.ArrayConstant;
import shz.constant.NullConstant;
import shz.msg.ClientFailureMsg;

public final class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext>{
	/**
	 * Set only by the first initialize call and null before it, so a lookup made before startup
	 * fails and the get overloads return null.
	 */
	private static ApplicationContext context;
	/**
	 * Filled on the first getBeanFactory call; the cast assumes the context's autowire-capable
	 * factory is a DefaultListableBeanFactory.
	 */
	private static DefaultListableBeanFactory beanFactory;

	@Override
	public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
		// Only the first context is kept, so a later call, for example for a child context,
		// changes nothing here, log.path included.
		if(context == null) {
			context = configurableApplicationContext; // 设置静态访问上下文
			Environment environment = context.getEnvironment();
			String logPath = environment.getProperty("log.path");
			if(Validator.nonBlank(logPath)) {
				Properties properties = System.getProperties();
				// Copies log.path from the Spring environment into JVM system properties so that
				// code reading system properties sees it, but a value already set there, such as
				// one given with -Dlog.path, wins.
				if(Validator.isBlank(properties.getProperty("log.path"))) 
					properties.setProperty("log.path", logPath);
			}
		}
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static DefaultListableBeanFactory getBeanFactory() {
		if(beanFactory == null) 
			beanFactory = (DefaultListableBeanFactory) context.getAutowireCapableBeanFactory();
		return beanFactory;
	}

	/**
	 * An unknown name or an unset context gives null; a wrong T shows up only as a
	 * ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public static <T>T get(final String name){
		try {
			return (T) context.getBean(name);
		} catch (Throwable e) {
			return null;
		}
	}

	public static <T>T get(final String name, final Supplier<T> supplier){
		T t = get(name);
		if(t != null) return t;
		if(supplier == null) return null;
		t = supplier.get();
		// A failed registration, for example because the name was registered meanwhile, is ignored
		// and the newly supplied object is still returned, so the caller may hold an instance the
		// container does not.
		if(t != null) try{
			getBeanFactory().registerSingleton(name, t);
		} catch (Throwable e) {
		}
		return t;
	}

	public static <T>T get(final Class<? extends T> cls){
		try {
			return context.getBean(cls);
		} catch (Throwable e) {
			return null;
		}
	}

	public static <T>T get(final Class<? extends T> cls, final Supplier<T> supplier){
		T t = get(cls);
		if(t != null) return t;
		if(supplier == null) return null;
		t = supplier.get();
		if(t != null) try{
			// Registered under AccessibleHelp.identify(cls) rather than under a caller-chosen
			// name, and found again by type through get(cls).
			getBeanFactory().registerSingleton(AccessibleHelp.identify(cls), t);
		} catch (Throwable e) {
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	public static <T>T get(final String name, final String className){
		T t = get(name);
		if(t != null) return t;
		// On a miss by name this loads className, looks a bean up by that type and only then
		// instantiates it; a bean found by type is returned without being registered under name.
		final Class<T> cls = (Class<T>) AccessibleHelp.forName(className, true);
		return cls == null ? null : get(cls, () -> AccessibleHelp.newObject(cls));
	}

	@SuppressWarnings("unchecked")
	public static <T>Class<T> getBeanClass(Object bean) {
		// For an AOP proxy the proxied target class is returned, so methods and annotations of the
		// real class can be read.
		return (Class<T>) (AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass());
	}

	/**
	 * Shared discoverer; it returns null when parameter names cannot be resolved, for example for
	 * classes compiled without parameter or debug information.
	 */
	private static final DefaultParameterNameDiscoverer PND = new DefaultParameterNameDiscoverer();

	public static String[] getParameterNames(Method method) {
		return PND.getParameterNames(method);
	}

	public static String[] getParameterNames(Constructor<?> constructor) {
		return PND.getParameterNames(constructor);
	}

	/**
	 * 注册bean定义, 构造参数按索引与args对应, 按类型自动装配
	 * @param bpc 注册的类, 注册名为该类的简单类名
	 * @param ifc 设置为bean定义的实际bean类
	 * @param args 按索引传入的构造参数
	 */
	public static void registerBeanDefinition(Class<?> bpc, Class<?> ifc, Object ...args) {
		final BeanDefinitionBuilder bdb = BeanDefinitionBuilder.genericBeanDefinition(bpc);
		final GenericBeanDefinition gbd = (GenericBeanDefinition) bdb.getRawBeanDefinition();
		final ConstructorArgumentValues cav = gbd.getConstructorArgumentValues();
		// Entry i of args becomes constructor parameter i; if func returns null, args.length
		// throws NullPointerException.
		for(int i = 0, len = args.length; i < len; i++) 
			cav.addIndexedArgumentValue(i, args[i]);
		// bpc only gives the registration name, while ifc is the class Spring instantiates, so
		// args must fit a constructor of ifc.
		gbd.setBeanClass(ifc);
		gbd.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
		// Classes with the same simple name in different packages share one registration name, so
		// the factory's bean-definition overriding setting decides what happens to the second.
		getBeanFactory().registerBeanDefinition(bpc.getSimpleName(), gbd);
	}

	public static <A extends Annotation>void registerBeanDefinitionAnnotatedWith(
			final Class<A> annotation, final Class<?> ifc, final Function<Class<?>, Object[]> func) {
		// Classes whose simple name already has a definition are skipped, so existing definitions
		// are never replaced; func supplies the constructor arguments for each remaining class.
		AccessibleHelp.getClasses(c -> c.isAnnotationPresent(annotation)).stream()
		.filter(c -> !context.containsBeanDefinition(c.getSimpleName()))
		.forEach(c -> registerBeanDefinition(c, ifc, func.apply(c)));
	}

	public static void registerBeanDefinitionChildes(final Class<?> bpc, final Class<?> ifc, final Function<Class<?>, Object[]> func) {
		// Selects bpc and every subtype found; bpc itself is included, because isAssignableFrom is
		// true for the same class.
		AccessibleHelp.getClasses(bpc::isAssignableFrom).stream()
		.filter(c -> !context.containsBeanDefinition(c.getSimpleName()))
		.forEach(c -> registerBeanDefinition(c, ifc, func.apply(c)));
	}

	@SuppressWarnings("unchecked")
	public static <T>T invoke(String className, String method, String[] typeNames, String[] strArgs){
		// Works entirely from strings: the class, its bean found by type, each parameter type by
		// name and then each argument value, with requireNon checks on the class, the bean,
		// missing arguments and a count mismatch.
		Class<?> cls = AccessibleHelp.forName(className); ClientFailureMsg.requireNon(cls == null, "类%s不存在", className);
		Object target = get(cls); ClientFailureMsg.requireNon(target == null, "实例不存在,类:%s", className);
		Class<?>[] ptypes; //参数类型数组
		if(Validator.isEmpty(typeNames)) ptypes = ArrayConstant.EMPTY_CLASS_ARRAY;
		else {
			ptypes = new Class[typeNames.length];
			Arrays.setAll(ptypes, i -> AccessibleHelp.forName(typeNames[i]));
		}
		Object[] args; //参数数组
		// With no parameter types, any strArgs are ignored and a no-argument method is called.
		if(Validator.isEmpty(ptypes)) args = ArrayConstant.EMPTY_OBJECT_ARRAY;
		else {
			ClientFailureMsg.requireNon(Validator.isEmpty(strArgs), "缺少参数"); 
			ClientFailureMsg.requireNon(strArgs.length != ptypes.length, "参数类型与值个数不一致");
			args = new Object[ptypes.length];
			Arrays.setAll(args, i -> {
				Object obj = ToObject.parse(strArgs[i], ptypes[i]);
				// When ToObject gives null or NullConstant.OBJECT for a value, the text is read
				// again as JSON of that parameter type, for example an object literal for a bean
				// parameter.
				if(obj == null || obj == NullConstant.OBJECT)  obj = JSON.parseObject(strArgs[i], ptypes[i]);
				return obj;
			});
		}
		return (T) AccessibleHelp.invoke(target, method, ptypes, args);
	}

	public static String getProperty(String expression) {
		if(Validator.isBlank(expression) || !expression.startsWith("${") || !expression.endsWith("}"))
			return expression;
		int idx = expression.indexOf(':');
		final Environment environment = getContext().getEnvironment();

		// With no colon, a missing key gives null.
		if(idx == -1) return environment.getProperty(expression.substring(2, expression.length() - 1));

		String key = expression.substring(2, idx), s = environment.getProperty(key);

		// A key that exists returns its value even when it is blank, so the default is used only
		// when the key is absent.
		if(Validator.nonBlank(s) || environment.containsProperty(key)) return s;
		if(idx == expression.length() - 2) return "";
		return expression.substring(idx + 1, expression.length() - 1);
	}
}

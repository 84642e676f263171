/*
 * Reflection helpers: class lookup by name, a scan of the class path, and construction and method
 * calls that ignore access modifiers. forName resolves primitive names through a fixed map and all
 * other names through the context class loader. getClasses lists the class names in every class
 * path entry, loads each without initializing it, and keeps the ones the predicate accepts.
 * Failures in newObject and invoke pass through unchecked, which unwraps InvocationTargetException
 * so callers see the callee's own exception, rethrows Errors, and wraps checked exceptions as a
 * 500 PRException.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AccessibleHelp {
	private AccessibleHelp() {
		throw new IllegalStateException();
	}
	/**
	 * Class.forName cannot load names such as "int", so primitives are looked up here by their
	 * Class.getName value.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = Stream.of(boolean.class, byte.class, char.class, short.class,
			int.class, long.class, float.class, double.class, void.class).collect(Collectors.toMap(Class::getName, Function.identity()));

	private static ClassLoader loader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to the loader of this class when the thread has no context class loader.
		return loader == null ? AccessibleHelp.class.getClassLoader() : loader;
	}
	/**
	 * 按类名(含基本类型名)加载类, 不存在时返回null
	 */
	public static Class<?> forName(String className, boolean initialize) {
		if(className == null) return null;
		Class<?> cls = PRIMITIVES.get(className);
		if(cls != null) return cls;
		// Any Throwable is turned into null, including linkage errors from a class whose
		// dependencies are missing, so a scan is never stopped by one bad class.
		try {
			return Class.forName(className, initialize, loader());
		} catch (Throwable e) {
			return null;
		}
	}
	public static Class<?> forName(String className) {
		// Loads the class without running its static initializers, which keeps the class path scan
		// free of side effects.
		return forName(className, false);
	}
	/**
	 * 类的唯一标识, 用作注册的bean名
	 */
	public static String identify(Class<?> cls) {
		return cls.getName();
	}
	public static <T> T newObject(Class<T> cls) {
		try {
			// With no argument types, this finds only a no-argument constructor, whatever its
			// access; if there is none, unchecked wraps the NoSuchMethodException as a 500
			// PRException.
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Throwable e) {
			throw unchecked(e);
		}
	}
	/**
	 * 类路径(目录及jar)下能加载且满足条件的类
	 */
	public static List<Class<?>> getClasses(Predicate<Class<?>> predicate) {
		List<Class<?>> classes = new ArrayList<>();
		for(String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			for(String name : classNames(new File(entry))) {
				Class<?> cls = forName(name);
				try {
					// A predicate that throws only skips that class. The list is not deduplicated,
					// so a class name found in two class path entries is added once for each
					// entry.
					if(cls != null && predicate.test(cls)) classes.add(cls);
				} catch (Throwable e) {
				}
			}
		}
		return classes;
	}
	private static List<String> classNames(File entry) {
		List<String> names;
		if(entry.isDirectory()) {
			Path root = entry.toPath();
			try (Stream<Path> paths = Files.walk(root)) {
				// Paths are made relative to the directory root and use '/' separators like jar
				// entry names, so both branches feed the same filter below.
				names = paths.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).collect(Collectors.toList());
			} catch (IOException e) {
				return Collections.emptyList();
			}
		}else if(entry.isFile()) {
			try (JarFile jar = new JarFile(entry)) {
				names = jar.stream().map(e -> e.getName()).collect(Collectors.toList());
			} catch (IOException e) {
				return Collections.emptyList();
			}
		}else return Collections.emptyList();
		// 跳过module-info, package-info及META-INF下的类
		return names.stream().filter(n -> n.endsWith(".class") && !n.contains("-"))
				.map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
	}
	/**
	 * 调用目标类(含父类)中的方法, 不限访问权限, 方法抛出的异常以非受检异常抛出
	 */
	public static Object invoke(Object target, String name, Class<?>[] types, Object[] args) {
		// The search starts at the runtime class and moves up, so the most derived declaration
		// with exactly these parameter types is the one called.
		for(Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			Method method;
			try {
				method = cls.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				method.setAccessible(true);
				return method.invoke(target, args);
			} catch (Throwable e) {
				throw unchecked(e);
			}
		}
		// Reached only when no class in the chain declares the method; PRException.of gives it
		// code 500.
		throw PRException.of(new NoSuchMethodException(target.getClass().getName() + "." + name));
	}
	private static RuntimeException unchecked(Throwable e) {
		if(e instanceof InvocationTargetException) e = ((InvocationTargetException) e).getTargetException();
		// Errors are thrown here rather than returned, so the callers' "throw unchecked(e)" only
		// ever throws RuntimeExceptions.
		if(e instanceof Error) throw (Error) e;
		return e instanceof RuntimeException ? (RuntimeException) e : PRException.of(e);
	}
}

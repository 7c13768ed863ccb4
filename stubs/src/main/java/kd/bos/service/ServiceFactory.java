/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): finds the implementation of a platform service interface
 * {@code p.IName} (or {@code p.Name}): the first of {@code p.NameImpl}, {@code p.impl.NameImpl},
 * {@code <parent of p>.impl.NameImpl}, {@code <parent of p>.NameImpl}; one instance per interface.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public final class ServiceFactory {
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	private ServiceFactory() {
	}

	public static <T> T getService(Class<T> type) {
		return type.cast(SERVICES.computeIfAbsent(type, ServiceFactory::create));
	}

	private static Object create(Class<?> type) {
		String pkg = type.getPackage().getName();
		String parent = pkg.contains(".") ? pkg.substring(0, pkg.lastIndexOf('.')) : pkg;
		String simple = type.getSimpleName();
		String name = (simple.length() > 1 && simple.charAt(0) == 'I' && Character.isUpperCase(simple.charAt(1)) ? simple.substring(1) : simple) + "Impl";
		for (String candidate : new String[] {pkg + "." + name, pkg + ".impl." + name, parent + ".impl." + name, parent + "." + name}) {
			try {
				Class<?> impl = Class.forName(candidate, true, type.getClassLoader());
				if (type.isAssignableFrom(impl)) {
					return impl.getDeclaredConstructor().newInstance();
				}
			} catch (ClassNotFoundException e) {
				// try the next place
			} catch (ReflectiveOperationException e) {
				throw new KDException("无法创建服务 " + candidate + "：" + e);
			}
		}
		throw new KDException("未找到服务实现：" + type.getName());
	}
}

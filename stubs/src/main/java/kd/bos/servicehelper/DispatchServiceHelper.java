/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): calls a micro-service in process. The service
 * {@code (cloud, app, service)} is the class {@code kd.<cloud>.<app>.mservice.<service>Impl} (one instance each); the
 * method is the public one with that name whose parameters accept the arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public final class DispatchServiceHelper {
	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
		String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl";
		Object service = SERVICES.computeIfAbsent(className, DispatchServiceHelper::create);
		Object[] params = args == null ? new Object[0] : args;
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), params)) {
				try {
					return m.invoke(service, params);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException("微服务调用失败：" + cause);
				} catch (IllegalAccessException e) {
					throw new KDException("微服务调用失败：" + e);
				}
			}
		}
		throw new KDException("微服务 " + className + " 没有可接受这些参数的方法 " + methodName);
	}

	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException("未找到微服务：" + className);
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}

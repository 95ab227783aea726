package com.oracle.nashorn.runtime;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.script.ScriptException;

/**
 * Implements a Java interface for a script object by means of a {@link java.lang.reflect.Proxy}.
 * Every interface method call is routed through an {@link java.lang.reflect.InvocationHandler}
 * that converts the arguments, delegates to {@link #invoke(Object, Method, Object...)} and
 * converts the result back to the method's return type.
 */
public abstract class InterfaceImplementor<T> {

  protected InterfaceImplementor() {}

  /**
   * Returns null when isImplemented rejects the pair. A null or non-interface class is rejected
   * before that check.
   */
  public T getInterface(final Object self, final Class<T> iface) throws ScriptException {
    if (iface == null || !iface.isInterface()) {
      throw new IllegalArgumentException("interface Class expected");
    }
    if (!isImplemented(self, iface)) {
      return null;
    }
    return iface
        .cast(
            Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class[] { iface },
                new InvocationHandler() {
                  // Proxy also routes hashCode, equals and toString here, so they go through
                  // invoke as well.
                  @Override
                  public Object invoke(final Object proxy, final Method method, final Object[] args)
                      throws Throwable {
                    // Arguments are converted first, then invoke runs against self, then the
                    // result is converted to the method's return type. Void methods also pass
                    // through convertResult.
                    Object[] arguments = convertArguments(method, args);
                    final Object result = InterfaceImplementor.this.invoke(self, method, arguments);
                    return convertResult(method, result);
                  }
                }));
  }

  /**
   * Subclasses override this to refuse an object. The default accepts every object.
   */
  protected boolean isImplemented(final Object self, final Class<?> clazz) {
    return true;
  }

  protected Object convertResult(final Method method, final Object res) throws ScriptException {
    return NativeJavaObject.convertToJava(res, method.getReturnType());
  }

  protected Object[] convertArguments(final Method method, final Object[] args)
      throws ScriptException {
    return args;
  }

  protected abstract Object invoke(final Object self, final Method method, final Object... args)
      throws ScriptException, NoSuchMethodException;
}

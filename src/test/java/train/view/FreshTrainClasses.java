package train.view;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method on an instance of its class loaded anew, together with all classes of the
 * packages {@code train} and {@code examples}. The train keeps its state in static fields (route supervision, failed
 * routes, excessive locking, the shuttle's test mode), so each test then gets a track as fresh as a
 * new program's.
 */
class FreshTrainClasses implements InvocationInterceptor {

    /** Loads the classes of {@code train} and {@code examples} itself, from the main and test class folders. */
    private static class Loader extends URLClassLoader {
        Loader() {
            super(new URL[] { location(TrainView.class), location(FreshTrainClasses.class) },
                    FreshTrainClasses.class.getClassLoader());
        }

        private static URL location(Class<?> c) {
            return c.getProtectionDomain().getCodeSource().getLocation();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("train.") && !name.startsWith("examples.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        }
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extensionContext) throws Throwable {
        invocation.skip();
        Method method = context.getExecutable();
        Class<?> fresh = Class.forName(method.getDeclaringClass().getName(), true, new Loader());
        var constructor = fresh.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method freshMethod = fresh.getDeclaredMethod(method.getName());
        freshMethod.setAccessible(true);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            freshMethod.invoke(constructor.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // the track installs its own handler, which reports to its (now closed) window
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}

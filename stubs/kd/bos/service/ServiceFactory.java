// Stand-in for the platform: platform services; IXxxService is served by the stand-in
// host.service.XxxService.
package kd.bos.service;

public class ServiceFactory {

    public static Object getService(Class<?> serviceType) {
        try {
            return Class.forName("host.service." + serviceType.getSimpleName().substring(1))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in for service " + serviceType.getName(), e);
        }
    }
}

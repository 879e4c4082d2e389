package kd.fi.v2.fah.dao;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;

/**
 * Hands out one shared instance per DAO interface. The DAO implementations keep no state, so one
 * instance serves every caller.
 */
public final class DaoFactory {

    /**
     * DAO interface ==>> implementation class
     */
    private static final Map<Class<?>, Class<?>> Dao_Impl_Registry = new HashMap<>(4);

    /**
     * computeIfAbsent on a ConcurrentHashMap creates one instance per type even when first calls
     * run concurrently. The registry is only written in the static block, so a plain HashMap
     * suffices for it.
     */
    private static final Map<Class<?>, Object> Dao_Instances = new ConcurrentHashMap<>(4);

    static {
        Dao_Impl_Registry.put(MappingValueDao.class, MappingValueDaoImpl.class);
    }

    private DaoFactory() {
    }

    /**
     * Returns the shared instance for a registered DAO interface, or for a concrete DAO class with
     * a public no-argument constructor. Anything else throws IllegalArgumentException.
     */
    public static <T> T getInstance(Class<T> daoType) {
        if (daoType == null) {
            throw new IllegalArgumentException("Dao type cannot be null");
        }
        return daoType.cast(Dao_Instances.computeIfAbsent(daoType, DaoFactory::createInstance));
    }

    private static Object createInstance(Class<?> daoType) {
        Class<?> implType = Dao_Impl_Registry.get(daoType);
        if (implType == null) {
            // An interface or abstract class needs a registry entry.
            if (daoType.isInterface() || Modifier.isAbstract(daoType.getModifiers())) {
                throw new IllegalArgumentException("No Dao implementation registered for " + daoType.getName());
            }
            implType = daoType;
        }
        try {
            // getConstructor finds only a public no-argument constructor.
            return implType.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            // This is thrown inside computeIfAbsent, so nothing is cached and the next call tries
            // again.
            throw new IllegalArgumentException("Cannot create Dao " + implType.getName(), ex);
        }
    }
}

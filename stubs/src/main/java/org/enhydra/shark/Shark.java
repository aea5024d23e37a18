/* Stand-in for the workflow platform (see README): the engine's entry point, holding the properties of
 * Shark.conf. It makes its transactions through the transaction factories Shark.conf names
 * (TransactionManagerClassName, UserTransactionManagerClassName; the plain data-layer factories
 * when unset), configured with Shark.conf's settings, and hands out the client API over the
 * stand-in engine (org.enhydra.shark.engine). */
package org.enhydra.shark;

import com.valdador.pwfl.database.DataSourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.engine.EngineAdminInterface;
import org.enhydra.shark.engine.EngineSharkConnection;
import org.enhydra.shark.transaction.DODSTransactionFactory;
import org.enhydra.shark.usertransaction.DODSUserTransactionFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class Shark {

    private static Shark instance;
    private final Properties properties = new Properties();
    private File confFile;
    private DODSTransactionFactory transactionFactory;
    private DODSUserTransactionFactory userTransactionFactory;

    public static synchronized void configure(File conf) {
        Shark shark = new Shark();
        try (InputStream in = new FileInputStream(conf)) {
            shark.properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read engine configuration " + conf, e);
        }
        shark.confFile = conf.getAbsoluteFile();
        CallbackUtilities cus = new CallbackUtilities(shark.properties);
        try {
            shark.transactionFactory = (DODSTransactionFactory) newInstance(
                    shark.properties.getProperty("TransactionManagerClassName"), DODSTransactionFactory.class);
            shark.transactionFactory.configure(cus);
            shark.userTransactionFactory = (DODSUserTransactionFactory) newInstance(
                    shark.properties.getProperty("UserTransactionManagerClassName"), DODSUserTransactionFactory.class);
            shark.userTransactionFactory.configure(cus);
        } catch (RootException e) {
            throw new IllegalStateException("Cannot configure the engine's transaction factories", e);
        }
        instance = shark;
    }

    private static Object newInstance(String className, Class<?> defaultType) {
        try {
            Class<?> type = className == null || className.trim().isEmpty() ? defaultType
                    : Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the engine plug-in " + className, e);
        }
    }

    public static synchronized void configure(String conf) {
        configure(new File(conf));
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The engine is not configured");
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    /** A path setting, relative to the folder of Shark.conf unless absolute. */
    public File getPathProperty(String name) {
        String value = properties.getProperty(name);
        if (value == null) {
            return null;
        }
        File file = new File(value);
        return file.isAbsolute() ? file : new File(confFile.getParentFile(), value);
    }

    public SharkTransaction createTransaction() throws TransactionException {
        return transactionFactory.createTransaction();
    }

    public UserTransaction createUserTransaction() throws TransactionException {
        return userTransactionFactory.createTransaction();
    }

    public AdminInterface getAdminInterface() {
        return new EngineAdminInterface();
    }

    public SharkConnection getSharkConnection() {
        return new EngineSharkConnection();
    }

    /** The stand-in engine keeps no caches. */
    public void emptyCaches(SharkTransaction transaction) {
    }

    /** The stand-in engine locks no processes beyond its database transaction. */
    public void unlockProcesses(SharkTransaction transaction) {
    }

    /** Whether an active user of the engine has that password. */
    public boolean validateUser(String userName, String password) {
        List<String> passwords = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT password FROM usertable WHERE userid = ? AND active = 1", String.class, userName);
        return !passwords.isEmpty() && passwords.get(0) != null && passwords.get(0).equals(password);
    }
}

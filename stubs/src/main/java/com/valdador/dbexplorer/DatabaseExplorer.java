/* Stand-in for the workflow platform (see README): the database explorer: the databases behind the configured aliases. */
package com.valdador.dbexplorer;

import com.valdador.dbexplorer.alias.Alias;
import com.valdador.dbexplorer.alias.AliasService;
import com.valdador.dbexplorer.database.Database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class DatabaseExplorer {

    private final AliasService aliasService = new AliasService();
    private final Map<String, Database> databases = new ConcurrentHashMap<String, Database>();

    public Database get(String aliasName) {
        Alias alias = aliasService.getAlias(aliasName);
        if (alias == null) {
            throw new IllegalArgumentException("Unknown database alias: " + aliasName);
        }
        return databases.computeIfAbsent(alias.getName(), name -> new Database(alias));
    }

    public AliasService getAliasService() {
        return aliasService;
    }
}

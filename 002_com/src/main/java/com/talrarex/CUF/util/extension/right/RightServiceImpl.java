/*
 * Grants a right path to a user or group after checking through Shark's user and group
 * administration that the resource exists, and supplies a fixed table of display labels mapped to
 * right paths. validate runs before each grant in addRight, so a blank or unknown resource never
 * reaches Authorization.
 */
package com.talrarex.CUF.util.extension.right;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class RightServiceImpl implements RightService
{
    /**
     * Filled once by getLevelNames; being volatile, it becomes visible to other threads only when
     * assigned, and it is assigned only after the map is fully filled.
     */
    private static volatile Map<String,String> levels;

    @Override
    public void addRight(String resourceId, boolean isGroup, String module)
    {
        validate( resourceId, isGroup, module );
        // The module string is used as the right path exactly as passed.
        Authorization.addRight( module, resourceId, isGroup );
    }

    /**
     * Throws IllegalArgumentException for a blank id or module, or when the user or group does not
     * exist. A BaseException from the lookup is wrapped with the same not-exists message, so the
     * message alone does not tell the two cases apart.
     */
    public void validate(String resourceId, boolean isGroup, String module )
    {
        if( StringUtils.isBlank( resourceId ))
        {
            throw new IllegalArgumentException("Nie podano resourceId");
        }
        if( StringUtils.isBlank(module) )
        {
            throw new IllegalArgumentException("Nie podano module");
        }

        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        if( isGroup )
        {
            boolean exists;
            try {
                exists = uga.doesGroupExist(resourceId);
            } catch (BaseException e) {
                throw new IllegalArgumentException("Grupa: " + resourceId + " nie istnieje ", e );
            }
            if( !exists )
            {
                throw new IllegalArgumentException("Grupa: " + resourceId + " nie istnieje ");
            }
        }
        else
        {
            boolean exists;
            try {
                exists = uga.doesUserExist(resourceId);
            } catch (BaseException e) {
                throw new IllegalArgumentException("Użytkownik: " + resourceId + " nie istnieje ", e );
            }
            if( !exists )
            {
                throw new IllegalArgumentException("Użytkownik: " + resourceId + " nie istnieje ");
            }
        }
    }

    @Override
    public Map<String, String> getLevelNames()
    {
        // The map is built locally and only then published to the static field, so concurrent
        // first callers may each build one and the last assignment is kept; the content is the
        // same either way.
        if( levels == null )
        {
            Map<String, String> levels = new HashMap<String, String>();

            levels.put( "System", RightTreeBuilder.builder().system().build() );
            levels.put( "Administracja", RightTreeBuilder.builder().system().admin().build() );
            levels.put( "Archiwum", RightTreeBuilder.builder().system().archive().build() );
            levels.put( "Klasy dokumentów", RightTreeBuilder.builder().system().archive().docClasses().build() );
            levels.put( "Zestawy dokumentów", RightTreeBuilder.builder().system().archive().links().build() );
            levels.put( "Obieg dokumentów", RightTreeBuilder.builder().system().workflow().build() );
            levels.put( "Tworzenie procesów", RightTreeBuilder.builder().system().workflow().processes().create().build() );
            levels.put( "Kalendarz", RightTreeBuilder.builder().system().workflow().calendar().build() );
            levels.put( "Wyszukiwanie procesów", RightTreeBuilder.builder().system().processes().view().build() );
            levels.put( "Statystyki procesów", RightTreeBuilder.builder().system().processes().stats().build() );
            levels.put( "Raporty", RightTreeBuilder.builder().system().reports().build() );
            levels.put( "Konto użytkownika", RightTreeBuilder.builder().system().userAccount().build() );
            levels.put( "Moduły", RightTreeBuilder.builder().system().plugins().build() );
            RightServiceImpl.levels = levels;
        }

        // This refers to the static field again, because the local map is scoped to the if block.
        return levels;
    }
}

/* Stand-in for the workflow platform (see README): the engine's administration services. */
package org.enhydra.shark.api.client.wfservice;

public interface AdminInterface {

    ExecutionAdministration getExecutionAdministration();

    AdminMisc getAdminMisc();

    ParticipantMappingAdministration getParticipantMappingAdministration();

    UserGroupAdministration getUserGroupAdministration();
}

/* Stand-in for the workflow platform (see README): managing organisational units and positions. */
package com.valdador.pwfl.administration.structure;

public interface StructureService {

    /** @return the unit with the given associations loaded, or null */
    OrganizationalUnit getOrganizationalUnit(String symbol, String... fetch);

    /** @return the position with the given associations loaded, or null */
    Position getPosition(String symbol, String... fetch);

    void createOrganizationalUnit(OrganizationalUnit unit);

    /** Stores the name, higher unit and director position of the unit with the same symbol. */
    void updateOrganizationalUnit(OrganizationalUnit unit);

    void deleteOrganizationalUnit(String symbol);

    void createPosition(Position position);

    /** Stores the name, higher position and unit of the position with the same symbol. */
    void updatePosition(Position position);

    void deletePosition(String symbol);

    /** Makes the user the holder of the position. */
    void addPositionToUser(String userName, Long positionId);

    /** Leaves the position without a holder. */
    void detachPositionFromUser(Long positionId);
}

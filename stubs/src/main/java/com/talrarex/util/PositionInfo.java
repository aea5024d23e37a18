/* Stand-in for the workflow platform (see README): a user's position as the user page shows it. */
package com.talrarex.util;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.Position;

import java.util.ArrayList;
import java.util.List;

public class PositionInfo {

    private final Long id;
    private final String name;
    private final String symbol;
    private final String organizationalUnit;

    public PositionInfo(Long id, String name, String symbol, String organizationalUnit) {
        this.id = id;
        this.name = name;
        this.symbol = symbol;
        this.organizationalUnit = organizationalUnit;
    }

    public static List<PositionInfo> convertFromPositions(List<Position> positions, I18NCustom i18n) {
        List<PositionInfo> infos = new ArrayList<PositionInfo>();
        for (Position position : positions) {
            infos.add(new PositionInfo(position.getId(), i18n.getString(position.getName()), position.getSymbol(),
                    position.getOrganizationalUnit() == null ? null : i18n.getString(position.getOrganizationalUnit().getName())));
        }
        return infos;
    }

    /** The position's id as text (the user page's links carry it). */
    public String getM_sPositionId() {
        return id == null ? null : id.toString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }
}

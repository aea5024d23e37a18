/*
 * Sets a "tak"/"nie" variable that tells whether an overflow amount goes above the amount
 * threshold tied to a net amount. set loads every record of the chosen table through the
 * synchronizing service and picks the record whose "wartosc_faktury" bound matches the net amount.
 * It then compares overflowAmount with that record's "prog_kwotowy". Which record is picked
 * depends on the order in which the service returns them.
 */
package com.valdador.cuf.common.budget.setters;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.dbexplorer.database.Record;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@VariableSetter
public class OverflowSetter {
	@Autowired
    DBSynchronizingService dbeService;

    /**
     * Declares the five parameters that set receives by id. netAmount, overflowAmount and overflow
     * are workflow variables, and the table location arrives as two strings.
     */
    @Define
    public void definition(VariableSetterDefinitionBuilder builder) {
        builder
            .id("overflow-setter")
            .name("setter.overflow-setter-is.name")
            .description("setter.overflow-setter-is.desc")
            .category(Categories.BUDGET)
            .icon(SilkIconPack.MONEY)
            .parameter()
                .id("netAmount")
                .name("setter.overflow-setter-is.net-amount.name")
                .description("setter.overflow-setter-is.net-amount.desc")
                .type(Types.VARIABLE)
                .create()
            .parameter()
                .id("overflowAmount")
                .name("setter.overflow-setter-is.overflow-amount.name")
                .description("setter.overflow-setter-is.overflow-amount.desc")
                .type(Types.VARIABLE)
                .create()
            .parameter()
                .id("dbName")
                .name("setter.overflow-setter-is.db-name.name")
                .description("setter.overflow-setter-is.db-name.desc")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("tableName")
                .name("setter.overflow-setter-is.table-name.name")
                .description("setter.overflow-setter-is.table-name.desc")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("overflow")
                .name("setter.overflow-setter-is.overflow.name")
                .description("setter.overflow-setter-is.overflow.desc")
                .type(Types.VARIABLE)
                .create();
    }

    /**
     * Both variable values are cast to Double, so they must hold Double values when the setter
     * runs. The selected threshold record must contain a BigDecimal "prog_kwotowy".
     */
    public void set(@Param Variable netAmount, @Param Variable overflowAmount, @Param String dbName,
    		@Param String tableName, @Param Variable overflow, AcceptanceContext context, final ActivityContextMap contextMap) {
        List<Record> thresholds = dbeService.getAllRecordsFromChosenTable(dbName, tableName);
    	Record threshold = determineMatchingThreshold(thresholds, netAmount);
    	BigDecimal amountThreshold = (BigDecimal) threshold.get("prog_kwotowy");
    	
        // The comparison is inclusive. An overflow amount equal to the threshold yields "nie", and
        // only a strictly larger one yields "tak".
        if ((Double) overflowAmount.getValue() <= amountThreshold.doubleValue()) {
        	overflow.setValue("nie");
        } else {
        	overflow.setValue("tak");
        }
    }

	/**
	 * Example with bounds 1000, 5000 and 20000 in that order and a net amount of 3000: the last
	 * record does not fit because 3000 < 20000. The loop then returns the 5000 record, the first
	 * one with 3000 <= 5000.
	 */
	private Record determineMatchingThreshold(List<Record> thresholds, Variable netAmount) {
		// Spring's Assert throws IllegalArgumentException when the table has no records, so the
		// size - 1 index below is never negative.
		Assert.isTrue(!thresholds.isEmpty());
		
		// The last record is checked first, so a net amount at or above its bound, beyond every
		// bracket, still selects it.
		Record lastRecord = thresholds.get(thresholds.size() - 1);
		boolean fitsLastRecord = doesFitLastRecord(netAmount, lastRecord);
		if (fitsLastRecord) {
			return lastRecord;
		}
		
		// The first record whose bound is not below the net amount wins. With ascending bounds,
		// that is the smallest bracket that contains the amount.
		for (Record threshold : thresholds) {
			BigDecimal thresholdValue = (BigDecimal) threshold.get("wartosc_faktury");
			if ((Double) netAmount.getValue() <= thresholdValue.doubleValue()){
				return threshold;
			}
		}
		return null;
	}

	/**
	 * Uses >=, so a net amount exactly equal to the last bound selects the last record.
	 */
	private boolean doesFitLastRecord(Variable netAmount, Record lastRecord) {
		BigDecimal lastThresholdValue = (BigDecimal) lastRecord.get("wartosc_faktury");
		if ((Double) netAmount.getValue() >= lastThresholdValue.doubleValue()) {
			return true;
		}
		return false;
	}
}

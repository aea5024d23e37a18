/*
 * Serves one page of rows from a data source to a form data chooser, together with a count. The
 * definition method registers the chooser's id, category, documentation link and four parameters,
 * and enables custom mappings. The data method gets the data source and a map of input parameters
 * as arguments. It asks the data source for counted data, limited by the query's pagination, and
 * copies the rows and the total into the result.
 */
package com.valdador.cuf.common.datasource.datachooser;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.PairedParam;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserDefinitionBuilder;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;

import java.util.Map;

@DataChooser
public class DataSourceDataChooser {

    @Define
    public void definition(DataChooserDefinitionBuilder definition) {
        definition.id("datasource-datachooser")
                .name("datasource-datachooser")
                .description("datasource-datachooser.desc")
                .category(Categories.DATASOURCES)
                .documentationLink("confluence/x/DoDt")
                .parameter()
            	.id("datasource").name("datasource.param.datasource.name")
            	.description("datasource.param.datasource.desc")
            	.type(Types.STRING)
            	.create()
            	.parameter()
            	.optional()
            	.id("datasources").name("datasource.param.datasources.name")
            	.description("datasource.param.datasources.desc")
            	.type(Types.STRING_ARRAY)
            	.create()
            	.parameter()
            	.id("datasourceInputParametersId").name("datasource.datasourceInputParametersId.name")
            	.description("datasource.datasourceInputParametersId.desc")
            	.type(Types.STRING_ARRAY)
            	.create()
            	.parameter()
            	.id("datasourceInputParametersValue").name("datasource.datasourceInputParametersValue.name")
            	.description("datasource.datasourceInputParametersValue.desc")
            	.type(Types.STRING_ARRAY)
            	.create()
                .enableCustomMappings();
    }

    public void data(ComponentQueryData query, DataChooserResult result, @Param DataSourceInstance datasource, 
    		@PairedParam(key="datasourceInputParametersId", value="datasourceInputParametersValue") Map<String, String> dataSourceInputParameters,
    		ActivityContextMap ctx) {
        // The rows and the total both come from this one call, so they always describe the same
        // request. The total is taken from the counted result rather than from the number of rows
        // returned.
        CountedResult<Map<String, Object>> countedData = datasource.getCountedData(dataSourceInputParameters, query.getPagination());
        result.setData(countedData.getData());
        result.setTotal(countedData.getTotal());
    }

}

/* Stand-in for the workflow platform (see README): an installed plugin row. */
package com.talrarex.database.plugin;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PluginConfiguration {

    private Long id;
}

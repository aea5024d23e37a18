/* Stand-in for the workflow platform (see README): a substitution (delegation) row. */
package com.valdador.pwfl.administration.substitution;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SubstitutionDto {

    private Long id;
    private boolean deletable;
}

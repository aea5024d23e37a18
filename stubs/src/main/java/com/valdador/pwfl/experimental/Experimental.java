/* Stand-in for the workflow platform (see README): the experimental features switched on, listed (comma-separated
 * ExperimentalFeature names) in the Shark.conf setting ExperimentalFeatures. */
package com.valdador.pwfl.experimental;

import java.util.Arrays;

import org.enhydra.shark.Shark;
import org.springframework.stereotype.Component;

@Component
public class Experimental {

    public boolean hasFeature(ExperimentalFeature feature) {
        String features = Shark.getInstance().getProperties().getProperty("ExperimentalFeatures", "");
        return Arrays.stream(features.split(",")).map(String::trim).anyMatch(feature.name()::equals);
    }
}

package com.galtatec.android.emitter;

import java.util.Random;

/**
 * Class used to generate a Confetto instance particle
 */
public interface ConfettoGenerator {

    /**
     * Generate a Confetto instance
     * @param random The random object to be used to generate randomly the confetto
     * @return A new confetto
     */
    Confetto generateConfetto(Random random);

}

package net.pelnozo.console;

public final class Manifest {

    public static final class permission {
        /**
         * Holds the same permission name as the other Manifest classes.
         */
        public static final String C2D_MESSAGE= "eu.cymenia.Entite.permission.C2D_MESSAGE";
    }
}

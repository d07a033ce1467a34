/**
 * Holds the credits text as a single constant string. Sections are separated by blank lines, and
 * each heading ends with a colon and is followed by names one per line. A consumer can display it
 * by splitting on newline characters, since the string carries all of its own layout.
 */
public class Credits {

    public static final String credits =
    "NORTHWIND TEAM\n\n" +

    "Executive Producer:\n" +
    "Daniel Harlow\n\n" +
    "Producer:\n" +
    "Nathaniel\n" +
    "R. Cobb\n\n" +
    "Associate Producer:\n" +
    "Martin Ellery\n\n" +
    "Assistant Producer:\n" +
    "Laura Fenwick\n\n" +
    "Test Lead:\n" +
    "Gregory T.Vane\n\n" +

    "Testers:\n" +
    "Paul Dorsey\n" +
    "Henry Talbot\n" +
    "Simon Archer\n" +
    "Owen Radley\n" +
    "Irina Volkova\n" +
    "Marcus Hale\n" +
    "Victor Lund\n" +
    
    "\n\nDEVELOPMENT TEAM\n\n"+
    
    "Programmer:\n" +
    "Pavel Orlin\n\n" +

    "Designer:\n" +
    "Pavel Orlin\n\n" +

    "Artists:\n" +
    "Boris Lemaev\n" +
    "Nadia Kerova\n\n" +

    "Technical Writer:\n" +
    "Vera Solenko\n\n" +

    "QA and Testing:\n" +
    "Tamara Vesnina\n" +
    "Oleg Marnov\n" +
    "Lidia Sarkova\n\n" +

    "Producers:\n" +
    "Edward Crane\n"+
    "Yuri Palkin\n\n" +

    "Executive Producer:\n" +
    "Frank Ostrow\n";
  
}

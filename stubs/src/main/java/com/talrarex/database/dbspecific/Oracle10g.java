/* Stand-in for the workflow platform (see README): the SQL of an Oracle database (the stand-in speaks PostgreSQL, so it is never the one in use). */
package com.talrarex.database.dbspecific;

public class Oracle10g extends NativeDatabase {
}

package in.miriren.tvusagelambass.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class RoomMigrationsKt {
    /**
     * Moves the schema from version 1 to 2 by adding OverrideHours. Its primary key spans all
     * four columns, so the same interval can be stored once per profile and package.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // IF NOT EXISTS lets this run against a database that already has the table.
            database.execSQL("CREATE TABLE IF NOT EXISTS `OverrideHours` (`UserProfile` TEXT NOT NULL, `PackageName` TEXT NOT NULL, `StartTimeInMillis` INTEGER NOT NULL, `EndTimeInMillis` INTEGER NOT NULL, PRIMARY KEY(`UserProfile`, `PackageName`, `StartTimeInMillis`, `EndTimeInMillis`))");
        }
    };

    public static final Migration getMIGRATION_1_2() {
        return MIGRATION_1_2;
    }
}

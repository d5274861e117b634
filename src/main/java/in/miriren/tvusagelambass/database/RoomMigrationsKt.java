package in.miriren.tvusagelambass.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class RoomMigrationsKt {
    /**
     * Moves the schema from version 1 to 2 by adding override_hours. Its primary key spans all
     * four columns, so the same interval can be stored once per profile and package.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // IF NOT EXISTS lets this run against a database that already has the table.
            database.execSQL("CREATE TABLE IF NOT EXISTS `override_hours` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, `start_time_in_millis` INTEGER NOT NULL, `end_time_in_millis` INTEGER NOT NULL, PRIMARY KEY(`user_profile`, `package_name`, `start_time_in_millis`, `end_time_in_millis`))");
        }
    };

    public static final Migration getMIGRATION_1_2() {
        return MIGRATION_1_2;
    }
}

/*
 * Keeps at most one user row. saveUser clears the table before writing, and getCurrentUser returns
 * the first row, or null when there is none.
 */
package app.db.dao;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import com.dorvoto.db.entities.User;

import java.util.List;

public class UserDao extends RuntimeExceptionDao<User, String> {

    public static final Uri userUri=Uri.parse("marveldb://com.dorvoto/uri/user");

    private Context context;

    public UserDao(Dao<User, String> idMapper) {
        super(idMapper);
        // Turns off ORMLite's object cache, so each read comes from the database rather than from
        // cached instances.
        setObjectCache(false);
    }

    public void setContext(Context context)
    {
        this.context=context;
    }

    public void deleteAllUsers() {
        List<User> users = queryForAll();
        delete(users);
    }

    public User getCurrentUser() {
        List<User> users=queryForAll();
        if (users != null && users.size() > 0) {
            return users.get(0);
        } else {
            return null;
        }
    }

    public void notifyUserChanged()
    {
        // setContext must have been called first, because the change notice goes out through that
        // context's ContentResolver.
        context.getContentResolver().notifyChange(userUri, null);
    }

    public void saveUser(User u) {
        // Deleting all users first means the table holds only the user just written.
        deleteAllUsers();
        createOrUpdate(u);
    }
}

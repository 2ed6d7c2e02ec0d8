/*
 * Keeps a single local user. putUser deletes every row before writing, and getUser returns the
 * first row or null. With the object cache off, each query reads from the database. setContext
 * must be called before notifyChanges.
 */
package com.dorvoto.db.dao;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dorvoto.db.entities.User;

import java.util.List;

public class UserDao extends RuntimeExceptionDao<User, String>
{

  public final static Uri USER_URI = Uri.parse("marveldb://com.dorvoto/uri/user");

  private Context context;

  public UserDao(Dao<User, String> dao)
  {
    super(dao);
    setObjectCache(false);
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  public User getUser()
  {
    List<User> users = queryForAll();
    return users != null && users.size() > 0 ? users.get(0) : null;
  }

  public void clearUser()
  {
    delete(queryForAll());
  }

  public void putUser(User user)
  {
    clearUser();
    createOrUpdate(user);
  }

  public void notifyChanges()
  {
    context.getContentResolver().notifyChange(USER_URI, null);
  }

}

package com.dorvoto.explore;

import com.dorvoto.db.entities.User;

import java.util.Date;

/**
 * A comment on an explore project. createdAt orders the cached lists, so every stored comment must
 * carry it.
 */
public class Comment {
    public String uuid;
    public Date createdAt;
    public String message;
    public String timeSinceCreation;
    public String projectUuid;
    public User marvelUserFk;
}

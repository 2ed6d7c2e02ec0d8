/*
 * DAO for canvas images with ORMLite's object cache turned off. It lists all rows, or as pending
 * uploads only the rows whose uploadAttempts is above 0. A failed query returns an empty list.
 */
package app.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.CanvasImage;

import java.util.ArrayList;
import java.util.List;

public class CanvasImageCache extends RuntimeExceptionDao<CanvasImage, String> {
	public CanvasImageCache(Dao<CanvasImage, String> dao)
	{
		super(dao);
		// With the object cache off, each query builds fresh objects instead of reusing instances
		// already in memory.
		setObjectCache(false);
	}

	public List<CanvasImage> listAll() { return queryForAll(); }
	public List<CanvasImage> getImagesToUpload() { return listPendingUploads(); }

	public List<CanvasImage> listPendingUploads()
	{
		QueryBuilder<CanvasImage, String> query = queryBuilder();
		try
		{
			Where<CanvasImage, String> where = query.where();
			where.gt("uploadAttempts", 0);
			return query.query();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return new ArrayList<CanvasImage>();
	}
}

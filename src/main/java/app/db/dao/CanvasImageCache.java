package app.db.dao;

import b.b.a.b.l;

import com.dorvoto.db.entities.CanvasImage;

import java.util.ArrayList;
import java.util.List;

public class CanvasImageCache extends l<CanvasImage, String> {
	public CanvasImageCache(b.b.a.b.e_2<CanvasImage, String> dao)
	{
		super(dao);
		g(false);
	}

	/**
	 * Lists images matching the uploadAttempts condition against 0; failures give an empty list.
	 */
	public List<CanvasImage> listPendingUploads()
	{
		b.b.a.g.g<CanvasImage, String> dao = d();
		try
		{
			b.b.a.g.l<CanvasImage, String> where = dao.j();
			where.g("uploadAttempts", 0);
			return dao.B();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return new ArrayList<CanvasImage>();
	}
}

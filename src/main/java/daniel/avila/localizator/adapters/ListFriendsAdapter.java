/*
 * Shows friends' last known locations, one row per UserLocation, with name, optional distance from
 * this device, date, a place name or address, a lock icon and a photo. getView checks the
 * show_distance preference on every row and uses the stored own coordinates for the distance, then
 * asks getPlace for a saved place the friend is inside, falling back to the address text. Both
 * read from LocalizatorDb through DbTools.
 */
package daniel.avila.localizator.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import daniel.avila.localizator.R;
import daniel.avila.localizator.objects.Place;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.utils.Utils;

import java.util.ArrayList;

public class ListFriendsAdapter extends ArrayAdapter<UserLocation>
{

	private Context _context = null;
	/**
	 * Side length in pixels for user photos, taken from the launcher icon's height so photos and
	 * the fallback icon match in size.
	 */
	private int _sizePhoto = 0;
	private DbTools _dbTools;
	/**
	 * Own number from the "telephone" preference, or "TEL" if unset; read once, so a later change
	 * is not seen by this adapter.
	 */
	private String _myPhone;
	
	public ListFriendsAdapter(Context context, int resource, ArrayList<UserLocation> objects)
	{
		super(context, resource, objects);
		_sizePhoto = context.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight();
		_context = context;
		_dbTools = new DbTools(LocalizatorDb.getDb(_context));
		_myPhone = _dbTools.getPreference("telephone", "TEL");
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = View.inflate(getContext(), R.layout.item_friend, null);
			//Inicializando un ViewHolder para que al scrollear no vuelva a hacer los findViewById
			viewHolder = new ViewHolder();
			viewHolder._textViewContactName = (TextView) convertView.findViewById(R.id.textViewContactName);
			viewHolder._textViewTo = (TextView) convertView.findViewById(R.id.textViewTo);
			viewHolder._textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
			viewHolder._textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
			viewHolder._textViewAddress = (TextView) convertView.findViewById(R.id.textViewAddress);
			
			viewHolder._imageViewLock = (ImageView) convertView.findViewById(R.id.imageViewLock);
			viewHolder._imageViewUserPhoto = (ImageView) convertView.findViewById(R.id.imageViewUserPhoto);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			//Obtener el ViewHolder de la vista reciclada
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//Obtenemos userLocation por posicion
		UserLocation itemUserLocation = getItem(position);
		//Rellenamos el objeto ViewHolder con valores
		if(_dbTools.getPreference("show_distance", "YES").equals("YES") && !_myPhone.equals(itemUserLocation.tel))
		{
			viewHolder._textViewContactName.setText(itemUserLocation.use + ",");
			viewHolder._textViewTo.setText(_context.getResources().getString(R.string.IF_1));
			//Obtener la distancia entre yo y ese usuario
			viewHolder._textViewDistance.setText(Utils.formatDistance(Utils.distanceBetweenToPoint(_dbTools.getPreference("my_latitude", 0.0),
					_dbTools.getPreference("my_longitude", 0.0), itemUserLocation.lat, itemUserLocation.lon)));
		}
		else
		{
			viewHolder._textViewContactName.setText(itemUserLocation.use);
			viewHolder._textViewTo.setText("");
			viewHolder._textViewDistance.setText("");
		}
		
		viewHolder._textViewDate.setText(itemUserLocation.getDateExplicit());
		String place = getPlace(itemUserLocation);
		if(place == null)
		{
			viewHolder._textViewAddress.setText(getItem(position).toStringAddressUser() + " - " + itemUserLocation.sys);
		}
		else
		{
			viewHolder._textViewAddress.setText(place);
		}
		
		if(itemUserLocation.lock)
		{
			viewHolder._imageViewLock.setImageResource(R.drawable.lock);
		}
		else
		{
			// Clears any lock image left in a recycled row.
			viewHolder._imageViewLock.setImageURI(null);
		}
		
		if(itemUserLocation.photo != null)
		{
			// Corners are rounded with radius 10 before scaling to a _sizePhoto square with
			// filtering.
			viewHolder._imageViewUserPhoto.setImageBitmap(Bitmap.createScaledBitmap(Utils.roundCornerImage(itemUserLocation.photo, 10.0F) , _sizePhoto, _sizePhoto, true));
		}
		else
		{
			viewHolder._imageViewUserPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_launcher));
		}
		
		return convertView;
	}
	
	/**
	 * Returns the name of the friend's saved place that contains their position, choosing the
	 * smallest radius when several do, or null when the list is null or none contains them.
	 * results[0] receives the distance in metres. Example: a friend 50 m from a place of radius
	 * 100 and 300 m from one of radius 5000 is inside both, and the 100 one wins; equal radii keep
	 * the first found because of the strict less-than.
	 */
	private String getPlace(UserLocation userLocation)
	{
		String placeName = null;
		DbTools dbTools = new DbTools(LocalizatorDb.getDb(_context));
		ArrayList<Place> list = dbTools.getAllPlaceFriend(userLocation.getTelephone());
		if(list != null)
		{
			float smallestRadius = Float.MAX_VALUE;
			float[] results = new float[1]; 
			for (int i = 0; i < list.size(); i++)
			{
				//Obtenemos la distancia entre el lugar y el usuario
				Location.distanceBetween(list.get(i).getLatitude(), list.get(i).getLongitude(), userLocation.lat, userLocation.lon, results);
				if(results[0] <=  list.get(i).getRadius() &&  list.get(i).getRadius() < smallestRadius)
				{
					smallestRadius = list.get(i).getRadius();
					placeName = list.get(i).getPlaceName();
				}
			}
		}
		
		return placeName;
	}
	
	static class ViewHolder
	{
		public TextView _textViewContactName;
		public TextView _textViewTo;
		public TextView _textViewDistance;
		
		public TextView _textViewDate;
		public TextView _textViewAddress;
		
		public ImageView _imageViewUserPhoto;
		public ImageView _imageViewLock;
	}
}

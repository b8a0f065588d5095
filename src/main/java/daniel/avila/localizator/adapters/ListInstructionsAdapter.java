/*
 * Fills route-instruction rows with a maneuver icon, the instruction text rendered from HTML and
 * the distance, reusing row views through a ViewHolder kept in each row's tag.
 */
package daniel.avila.localizator.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import daniel.avila.localizator.R;
import daniel.avila.localizator.objects.Instruction;

import java.util.ArrayList;

public class ListInstructionsAdapter extends ArrayAdapter<Instruction> {
	
	public ListInstructionsAdapter(Context context, int resource,
			ArrayList<Instruction> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = View.inflate(getContext(), R.layout.item_instruction, null);
			viewHolder = new ViewHolder();
			//Inicializando texto
			viewHolder._imageViewInstructionIcon = (ImageView) convertView.findViewById(R.id.imageViewInstructionIcon);
			viewHolder._textViewInstruction = (TextView) convertView.findViewById(R.id.textViewInstruction);
			viewHolder._textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//Obtenemos instruction por posicion
		Instruction itemInstruction = getItem(position);
		//Rellenamos el objeto ViewHolder con valores
		viewHolder._imageViewInstructionIcon.setImageResource(itemInstruction.getIdManeuver());
		// Each opening div tag the pattern finds becomes two line breaks, so text that was in
		// separate blocks starts a new paragraph; Html.fromHtml then turns the remaining markup
		// into styled text for the TextView.
		viewHolder._textViewInstruction.setText(Html.fromHtml(itemInstruction.getInstruction().replaceAll("<div(.*?)*>", "<br/><br/>")));
		// Distance text is shown as stored on the Instruction, with no formatting here.
		viewHolder._textViewDistance.setText(itemInstruction.getDistance());
		return convertView;
	}

	static class ViewHolder
	{
		public ImageView _imageViewInstructionIcon;
		public TextView _textViewInstruction;
		public TextView _textViewDistance;
	}
}

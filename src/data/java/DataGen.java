// Makes the game's data files into the folder given: the placeholder images 0.png - 94.png,
// the silent music 0.mid - 5.mid, the sprite table /x, the stage maps /m and the cutscenes /u.
// Run by the build (pom.xml) before the suite jar is packed.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DataGen {
	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		out.mkdirs();
		for(int i = 0; i < SpriteTable.IMAGE_W.length; i++)
			writeImage(new File(out, i + ".png"), SpriteTable.IMAGE_W[i], SpriteTable.IMAGE_H[i], i);
		for(int i = 0; i < 6; i++)
			writeSilentMidi(new File(out, i + ".mid"));

		DataOutputStream x = open(out, "x");
		SpriteTable.write(x);
		x.close();
		DataOutputStream m = open(out, "m");
		StageMaps.write(m);
		m.close();
		DataOutputStream u = open(out, "u");
		Cutscenes.write(u);
		u.close();
	}

	static DataOutputStream open(File dir, String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	// one flat colour a image, a different one for each index, so that layout can be seen on screen
	static void writeImage(File f, int w, int h, int index) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((index * 0.381966f) % 1f, 0.6f, 0.5f + (index % 3) * 0.2f);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", f);
	}

	// a format 0 MIDI file with one track that holds four silent beats
	static void writeSilentMidi(File f) throws IOException {
		DataOutputStream d = new DataOutputStream(new FileOutputStream(f));
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(5);
		d.write(new byte[] { (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00 });
		d.close();
	}
}

package com.hg.android.cocos2d;

//
// Page Turn 3D
//
public class CCActionPageTurn3D extends CCActionGrid.CCGrid3DAction {

	public static class CCPageTurn3D extends CCActionGrid.CCGrid3DAction {

		public void update(float time) {
			// The curl stays still for the first quarter: tt is 0 up to time 0.25, and at time 1
			// tt is 0.75, so deltaAy is 281.25 and ay is -381.25.
			float tt = Math.max(0, time - 0.25f);
			float deltaAy = (tt * tt * 500);
			float ay = -100 - deltaAy;

			float deltaTheta = -(float) Math.PI / 2;
			// theta goes from PI/2 at time 0 to 0 at time 1, and the square root makes it move
			// fastest early on.
			float theta = (float) Math.PI / 2 + ((float) Math.sqrt(time) * deltaTheta);

			float sinTheta = (float) Math.sin(theta);
			float cosTheta = (float) Math.cos(theta);

			// <= because a grid of n cells has n+1 vertices per axis.
			for (int i = 0; i <= gridSize_.x; ++i) {
				for (int j = 0; j <= gridSize_.y; ++j) {
					CCTypes.ccVertex3F v = originalVertex(CCTypes.ccg(i, j));

					float R = (float) Math.sqrt((v.x * v.x)
							+ ((v.y - ay) * (v.y - ay)));
					float r = R * sinTheta;
					float alpha = (float) Math.asin(v.x / R);
					float beta = alpha / sinTheta;
					float cosBeta = (float) Math.cos(beta);

					// If beta > PI then we've wrapped around the cone
					// Reduce the radius to stop these points interfering with
					// others
					if (beta <= (Math.PI)) {
						v.x = (r * (float) Math.sin(beta));
					} else {
						v.x = 0; // Force X = 0 to stop wrapped
						// points
					}
					v.y = (ay + R - r * (1 - cosBeta) * sinTheta);
					v.z = r * (1 - cosBeta) * cosTheta / 7;
					// Depth is clamped to at least 0.5.
					if (v.z < 0.5f) {
						v.z = 0.5f;
					}
					setVertex(CCTypes.ccg(i, j), v);
				}
			}
		}
	}
}

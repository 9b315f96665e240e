"""Blank placeholder art: each image is one plain colour, sized for where the code draws it."""
from pack import png

# How many frames each bin keeps in memory; the bin holds one frame more, the end marker.
KEPT = {'m': 10, 'i': 225, 'b': 133, 'u': 105}

# (width, height) by bin and image number; any other image is 20 x 20.
SIZES = {
    'm': {6: (22, 20)},
    'i': {
        **{s: (230, 150) for s in range(11)}, 11: (12, 12),     # port scene pictures, lamp
        **{p: (48, 48) for p in range(140, 151)},             # portraits
        54: (26, 40),                     # card plate under each menu icon
        95: (240, 320), 122: (240, 320),  # title and screen backgrounds
        121: (9, 14),                     # arrow
        123: (200, 6), 125: (140, 24), 128: (150, 22),
        124: (200, 28), 126: (200, 28),   # list bars
        129: (8, 8), 130: (8, 8), 131: (8, 8),  # frame corner, side, edge
        132: (20, 20), 133: (20, 20), 134: (20, 20), 135: (20, 20),
        136: (42, 28), 137: (236, 16), 138: (236, 16),
        163: (28, 10), 164: (28, 10),     # main menu cursor
        176: (160, 30),
        213: (240, 320),                  # the chart
        214: (8, 12), 215: (8, 12), 216: (8, 12),
        224: (40, 16),
    },
    'b': {54: (6, 6), 55: (8, 8)},
    'u': {46: (7, 110), 47: (7, 110), 30: (24, 24), 31: (24, 24)},
}

COLOURS = {
    ('i', 95): (24, 60, 120), ('i', 122): (222, 196, 142), ('i', 213): (90, 150, 200),
    ('i', 129): (120, 80, 40), ('i', 130): (120, 80, 40), ('i', 131): (120, 80, 40),
    ('i', 126): (190, 120, 60), ('i', 124): (150, 110, 70),
}


def colour(key, index):
    if (key, index) in COLOURS:
        return COLOURS[(key, index)] + (255,)
    # A steady colour per image, so neighbouring icons can be told apart.
    seed = (index * 2654435761 + ord(key)) & 0xffffff
    return (64 + (seed & 127), 64 + (seed >> 8 & 127), 64 + (seed >> 16 & 127), 255)


def bins():
    import sea
    result = {'1': sea.menu_assets()}
    for key, kept in KEPT.items():
        sizes = dict(SIZES[key])
        sizes.update(sea.IMAGE_SIZES.get(key, {}))
        result[key] = [png(*sizes.get(i, (20, 20)), colour(key, i)) for i in range(kept)]
    return result
